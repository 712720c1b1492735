// Stand-in for the host platform (kd.bos.*), written for this project: report form host.
package kd.bos.report.filter;

/** The report's filter panel control: search() runs verifyQuery, the data plug-in's query and afterQuery. */
public class ReportFilter {
    private final Runnable searchAction;

    public ReportFilter(Runnable searchAction) {
        this.searchAction = searchAction;
    }

    public void search() {
        searchAction.run();
    }
}
