// Stand-in for the host platform (kd.bos.*), written for this project: chart controls that record what a plug-in sets.
package kd.bos.form.chart;

/** Kind of a chart series. */
public enum ChartType {
    bar
}
