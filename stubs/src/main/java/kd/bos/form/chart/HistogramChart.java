// Stand-in for the host platform (kd.bos.*), written for this project: chart controls that record what a plug-in sets.
package kd.bos.form.chart;

/** A bar chart: bar series and x/y axes. */
public class HistogramChart extends Chart {

    public BarSeries createBarSeries(String name) {
        BarSeries s = new BarSeries(name);
        series.add(s);
        return s;
    }

    public Axis createXAxis(String name, AxisType type) {
        Axis a = new Axis(name, type);
        axes.add(a);
        return a;
    }

    public Axis createYAxis(String name, AxisType type) {
        Axis a = new Axis(name, type);
        axes.add(a);
        return a;
    }
}
