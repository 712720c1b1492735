// Stand-in for the host platform's kd.bos.algo, written for this project.
package kd.bos.algo;

public enum JoinType {
    INNER, LEFT
}
