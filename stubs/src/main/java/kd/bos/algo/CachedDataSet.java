// Stand-in for the host platform's kd.bos.algo, written for this project.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

/** Rows kept by Algo.cacheDataSet, read by pages. */
public class CachedDataSet {
    private final String cacheId;
    private final RowMeta meta;
    private final List<Object[]> rows;

    CachedDataSet(String cacheId, RowMeta meta, List<Object[]> rows) {
        this.cacheId = cacheId;
        this.meta = meta;
        this.rows = rows;
    }

    public String getCacheId() {
        return cacheId;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    public int getRowCount() {
        return rows.size();
    }

    /** Up to limit rows from the 0-based start. */
    public List<Row> getList(int start, int limit) {
        List<Row> out = new ArrayList<>();
        for (int i = Math.max(start, 0); i < rows.size() && out.size() < limit; i++) out.add(new Row(meta, rows.get(i)));
        return out;
    }

    public DataSet toDataSet(Algo algo, boolean closeCache) {
        return new DataSet(meta, rows);
    }
}
