// Stand-in for the host platform (kd.bos.*), written for this project: report host.
package kd.bos.entity.report;

import java.util.List;

import kd.bos.algo.DataSet;

/** The report list's data plug-in: the host calls query on a search and getColumns with the form's list columns. */
public abstract class AbstractReportListDataPlugin {

    public abstract DataSet query(ReportQueryParam param, Object selectedObj) throws Throwable;

    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        return columns;
    }
}
