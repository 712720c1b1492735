// Stand-in for the host platform (kd.bos.*), written for this project: chart controls that record what a plug-in sets.
package kd.bos.form.chart;

import java.util.Arrays;
import java.util.List;

/** A pie series: its slices and radius. */
public class PieSeries {
    private final String name;
    private List<ItemValue> items = Arrays.asList();
    private String[] radius;

    PieSeries(String name) {
        this.name = name;
    }

    public void setData(ItemValue[] items) {
        this.items = Arrays.asList(items.clone());
    }

    public void setRadius(String inner, String outer) {
        radius = new String[] {inner, outer};
    }

    public List<ItemValue> getItems() {
        return items;
    }
}
