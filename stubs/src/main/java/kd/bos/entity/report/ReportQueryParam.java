// Stand-in for the host platform (kd.bos.*), written for this project: report host.
package kd.bos.entity.report;

import java.util.HashMap;
import java.util.Map;

/** What a search hands to the data plug-in: the filter panel's items and custom parameters. */
public class ReportQueryParam {
    private FilterInfo filter = new FilterInfo();
    private Map<String, Object> customParam = new HashMap<>();

    public FilterInfo getFilter() {
        return filter;
    }

    public void setFilter(FilterInfo filter) {
        this.filter = filter;
    }

    public Map<String, Object> getCustomParam() {
        return customParam;
    }

    public void setCustomParam(Map<String, Object> customParam) {
        this.customParam = customParam == null ? new HashMap<>() : customParam;
    }
}
