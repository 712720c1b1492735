// Stand-in for the treasury framework (kd.tmc.fbp.*), written for this project: report bases.
package kd.tmc.fbp.report.qing.data;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.entity.qing.IQingDataProvider;
import kd.bos.form.FormView;

/** Base of a BI analysis over a report: the columns come from getColumnItems ({name, caption, type, ...}). */
public abstract class AbstractQingAnlsDataPlugin implements IQingDataProvider {
    private FormView view;

    public FormView getView() {
        return view;
    }

    /** Called by the host when it opens the analysis. */
    public void setView(FormView view) {
        this.view = view;
    }

    protected abstract List<Object[]> getColumnItems();

    @Override
    public List<Object[]> getMeta(String qingPageId) {
        return getColumnItems();
    }

    /** Column name -> position in a row. */
    protected Map<String, Integer> createDataIndex() {
        Map<String, Integer> index = new LinkedHashMap<>();
        for (Object[] column : getColumnItems()) index.put((String) column[0], index.size());
        return index;
    }

    /** The cell shown for a value; values are shown as they are. */
    protected Object translateCellDisplay(String field, Object value, Row row) {
        return value;
    }
}
