// Stand-in for the host platform's kd.bos.algo, written for this project.
package kd.bos.algo;

/** Turns each row into the values of a row of getResultRowMeta(). */
public abstract class MapFunction {
    public abstract Object[] map(Row row);

    public abstract RowMeta getResultRowMeta();
}
