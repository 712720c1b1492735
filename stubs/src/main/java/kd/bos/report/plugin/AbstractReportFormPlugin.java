// Stand-in for the host platform (kd.bos.*), written for this project: report form host.
package kd.bos.report.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormView;

/** The report form's plug-in: events of the form host around opening, field changes and searches. */
public abstract class AbstractReportFormPlugin {
    private FormDataModel model;
    private FormView view;

    /** Called by the host when it opens the form. */
    public void initialize(FormDataModel model, FormView view) {
        this.model = model;
        this.view = view;
    }

    public FormDataModel getModel() {
        return model;
    }

    public FormView getView() {
        return view;
    }

    public <T> T getControl(String key) {
        return view.getControl(key);
    }

    public void afterCreateNewData(EventObject e) {
    }

    public void propertyChanged(PropertyChangedArgs e) {
    }

    /** False stops the search. */
    public boolean verifyQuery(ReportQueryParam queryParam) {
        return true;
    }

    public void afterQuery(ReportQueryParam queryParam) {
    }
}
