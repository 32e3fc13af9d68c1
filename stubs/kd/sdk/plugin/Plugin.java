// Stand-in for the host platform: marker interface of plug-in classes.
package kd.sdk.plugin;

public interface Plugin {
}
