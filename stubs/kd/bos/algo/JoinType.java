// Stand-in for the host platform's algo data sets (kd.bos.algo): an in-memory engine, not the platform itself.
package kd.bos.algo;

public enum JoinType {
    INNER, LEFT
}
