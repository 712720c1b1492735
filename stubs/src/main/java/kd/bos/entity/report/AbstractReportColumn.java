// Stand-in for the host platform (kd.bos.*), written for this project: report host.
package kd.bos.entity.report;

/** A column of the report list. */
public abstract class AbstractReportColumn {
}
