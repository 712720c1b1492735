// Stand-in for the host platform (kd.bos.*), written for this project: report host.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

/** The filter panel's items, one per field of the form. */
public class FilterInfo {
    private final List<FilterItemInfo> items = new ArrayList<>();

    public List<FilterItemInfo> getFilterItems() {
        return items;
    }

    /** The item of a field, or null. */
    public FilterItemInfo getFilterItem(String name) {
        for (FilterItemInfo item : items) if (item.getPropName().equals(name)) return item;
        return null;
    }

    public void addFilterItem(String name, Object value) {
        items.add(new FilterItemInfo(name, value));
    }
}
