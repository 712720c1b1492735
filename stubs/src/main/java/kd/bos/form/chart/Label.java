// Stand-in for the host platform (kd.bos.*), written for this project: chart controls that record what a plug-in sets.
package kd.bos.form.chart;

/** Label settings of a series or an axis pointer. */
public class Label {
    private boolean show;
    private Position position;
    private String backgroundColor;

    public void setShow(boolean show) {
        this.show = show;
    }

    public void setPosition(Position position) {
        this.position = position;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }
}
