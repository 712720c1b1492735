// Stand-in for the host platform (kd.bos.*), written for this project: chart controls that record what a plug-in sets.
package kd.bos.form.chart;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A bar series: name, values (one per category) and display settings. */
public class BarSeries {
    private final String name;
    private List<Number> data = Arrays.asList();
    private final Map<String, Object> props = new LinkedHashMap<>();

    BarSeries(String name) {
        this.name = name;
    }

    public void setLabel(Label label) {
        props.put("label", label);
    }

    public void setBarWidth(String barWidth) {
        props.put("barWidth", barWidth);
    }

    public void setColor(String color) {
        props.put("color", color);
    }

    public void setType(ChartType type) {
        props.put("type", type);
    }

    public void setAnimationDuration(int ms) {
        props.put("animationDuration", ms);
    }

    public void setPropValue(String key, Object value) {
        props.put(key, value);
    }

    public void setData(Number[] data) {
        this.data = Arrays.asList(data.clone());
    }

    public String getName() {
        return name;
    }

    public List<Number> getData() {
        return data;
    }
}
