// Stand-in for the host platform's kd.bos.algo, written for this project.
package kd.bos.algo;

/** Keeps a row when test returns true. */
public abstract class FilterFunction {
    public abstract boolean test(Row row);
}
