// Stand-in for the host platform (kd.bos.*), written for this project: chart controls that record what a plug-in sets.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A chart control: what the plug-in set since the last clearData, and whether refresh was called. */
public abstract class Chart {
    protected final List<Object> series = new ArrayList<>();
    protected final List<Axis> axes = new ArrayList<>();
    private final Map<String, Object> props = new LinkedHashMap<>();
    private final Map<String, Object> legend = new LinkedHashMap<>();
    private final Map<String, Object> tooltip = new LinkedHashMap<>();
    private int refreshCount;

    public void clearData() {
        series.clear();
        axes.clear();
    }

    public void setMerge(boolean merge) {
        props.put("merge", merge);
    }

    public void setMargin(Position position, String value) {
        props.put("margin." + position, value);
    }

    public void setShowLegend(boolean show) {
        props.put("showLegend", show);
    }

    public void setLegendVertical(boolean vertical) {
        legend.put("vertical", vertical);
    }

    public void setLegendPropValue(String key, Object value) {
        legend.put(key, value);
    }

    public void setShowTooltip(boolean show) {
        props.put("showTooltip", show);
    }

    public void addTooltip(String key, Object value) {
        tooltip.put(key, value);
    }

    public void refresh() {
        refreshCount++;
    }

    public int getRefreshCount() {
        return refreshCount;
    }

    public List<Object> getSeries() {
        return series;
    }

    public List<Axis> getAxes() {
        return axes;
    }
}
