// Stand-in for the host platform: a logger (the plug-ins only obtain one).
package kd.bos.logging;

public class Log {
}
