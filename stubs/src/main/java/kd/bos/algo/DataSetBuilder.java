// Stand-in for the host platform's kd.bos.algo, written for this project.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

/** Collects rows for a new DataSet. */
public class DataSetBuilder {
    private final RowMeta meta;
    private final List<Object[]> rows = new ArrayList<>();

    DataSetBuilder(RowMeta meta) {
        this.meta = meta;
    }

    public DataSetBuilder append(Object[] values) {
        Object[] row = new Object[meta.getFieldCount()];
        System.arraycopy(values, 0, row, 0, Math.min(values.length, row.length));
        rows.add(row);
        return this;
    }

    public DataSet build() {
        return new DataSet(meta, new ArrayList<>(rows));
    }
}
