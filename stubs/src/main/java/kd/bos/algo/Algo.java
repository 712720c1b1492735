// Stand-in for the host platform's kd.bos.algo, written for this project.
package kd.bos.algo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/** Entry point: builders for new data sets and the cache of report results. */
public class Algo {
    private static final Map<String, CachedDataSet> CACHE = new ConcurrentHashMap<>();
    private static final AtomicLong SEQ = new AtomicLong();
    private Algo() {
    }

    public static Algo create(String name) {
        return new Algo();
    }

    public DataSetBuilder createDataSetBuilder(RowMeta meta) {
        return new DataSetBuilder(meta);
    }

    /** Stand-in hook: caches all rows of a data set (the report host caches its results with it). */
    public static CachedDataSet cacheDataSet(DataSet ds) {
        CachedDataSet c = new CachedDataSet("cache-" + SEQ.incrementAndGet(), ds.getRowMeta(), ds.allRows());
        CACHE.put(c.getCacheId(), c);
        return c;
    }

    /** The cached data set of an id, or null. */
    public static CachedDataSet getCacheDataSet(String cacheId) {
        return cacheId == null ? null : CACHE.get(cacheId);
    }
}
