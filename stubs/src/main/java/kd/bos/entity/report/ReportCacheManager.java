// Stand-in for the host platform (kd.bos.*), written for this project: report host.
package kd.bos.entity.report;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Report results cached per (page id, list control key), read by the BI analysis. */
public class ReportCacheManager {
    private static final ReportCacheManager INSTANCE = new ReportCacheManager();
    private final Cache cache = new Cache();

    public static ReportCacheManager getInstance() {
        return INSTANCE;
    }

    public Cache getCache() {
        return cache;
    }

    public static class Cache {
        private final Map<String, ReportTaskResult> results = new ConcurrentHashMap<>();

        public ReportTaskResult getReportTaskResult(String pageId, String listKey) {
            return results.get(pageId + "/" + listKey);
        }

        public void putReportTaskResult(String pageId, String listKey, ReportTaskResult result) {
            results.put(pageId + "/" + listKey, result);
        }
    }
}
