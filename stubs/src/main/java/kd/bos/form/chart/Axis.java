// Stand-in for the host platform (kd.bos.*), written for this project: chart controls that record what a plug-in sets.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A chart axis: name, type, categories and other settings. */
public class Axis {
    private final String name;
    private final AxisType type;
    private List<String> categorys = new ArrayList<>();
    private final Map<String, Object> props = new LinkedHashMap<>();

    Axis(String name, AxisType type) {
        this.name = name;
        this.type = type;
    }

    public void setPropValue(String key, Object value) {
        props.put(key, value);
    }

    public void setCategorys(List<String> categorys) {
        this.categorys = new ArrayList<>(categorys);
    }

    public void setMax(int max) {
        props.put("max", max);
    }

    public AxisType getType() {
        return type;
    }

    public List<String> getCategorys() {
        return categorys;
    }
}
