// Stand-in for the treasury framework (kd.tmc.fbp.*), written for this project: report bases.
package kd.tmc.fbp.report.data;

import kd.bos.entity.report.AbstractReportListDataPlugin;

/** Base of the treasury list reports' data plug-ins. */
public abstract class AbstractTmcListDataPlugin extends AbstractReportListDataPlugin {
}
