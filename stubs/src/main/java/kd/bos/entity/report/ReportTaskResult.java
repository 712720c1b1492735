// Stand-in for the host platform (kd.bos.*), written for this project: report host.
package kd.bos.entity.report;

/** A cached report result: the id of the cached data set and its row count. */
public class ReportTaskResult {
    private final String resultId;
    private final int rowCount;

    public ReportTaskResult(String resultId, int rowCount) {
        this.resultId = resultId;
        this.rowCount = rowCount;
    }

    public String getResultId() {
        return resultId;
    }

    public int getRowCount() {
        return rowCount;
    }
}
