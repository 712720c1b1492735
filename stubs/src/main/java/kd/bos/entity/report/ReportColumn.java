// Stand-in for the host platform (kd.bos.*), written for this project: report host.
package kd.bos.entity.report;

/** A list column bound to a field of the result; the data plug-in may hide it. */
public class ReportColumn extends AbstractReportColumn {
    private final String fieldKey;
    private boolean hide;

    public ReportColumn(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }
}
