// Stand-in for the host platform (kd.bos.*), written for this project: chart controls that record what a plug-in sets.
package kd.bos.form.chart;

/** A side of a chart or of a label. */
public enum Position {
    right
}
