// Stand-in for the host platform (kd.bos.*), written for this project: an open report form.
package kd.bos.report.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.io.ByteStreams;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.report.ReportTaskResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.chart.HistogramChart;
import kd.bos.form.chart.PieChart;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * A report form opened from its definition (classpath forms/&lt;formId&gt;.json): the model of its filter fields, the
 * view with its controls, the form and data plug-ins. search() runs verifyQuery, the data plug-in's query and
 * getColumns, caches the result under (page id, "reportlistap") and runs afterQuery.
 */
public class ReportPage {
    public static final String LIST_KEY = "reportlistap";
    private static int pages;
    private final JSONObject def;
    private final FormDataModel model;
    private final FormView view;
    private final AbstractReportFormPlugin formPlugin;
    private final AbstractReportListDataPlugin dataPlugin;
    private List<ReportColumn> columns = new ArrayList<>();
    private CachedDataSet result;
    private int searchCount;
    private Consumer<Boolean> searchListener;

    public ReportPage(String formId, String parentFormId, Map<String, Object> customParams) {
        def = loadDefinition(formId);
        FormShowParameter sp = new FormShowParameter();
        sp.setFormId(formId);
        sp.setAppId(def.getString("appId"));
        sp.setPageId(formId + "-" + (++pages));
        sp.setParentFormId(parentFormId);
        sp.setCustomParams(customParams);
        view = new FormView(sp);
        List<Map<String, Object>> fields = new ArrayList<>();
        for (Object f : def.getJSONArray("fields")) fields.add((JSONObject) f);
        model = new FormDataModel(fields);
        JSONObject controls = def.getJSONObject("controls");
        for (String key : controls.keySet()) {
            String type = controls.getString(key);
            if ("reportfilter".equals(type)) view.addControl(key, new ReportFilter(this::search));
            if ("histogram".equals(type)) view.addControl(key, new HistogramChart());
            if ("pie".equals(type)) view.addControl(key, new PieChart());
        }
        formPlugin = def.containsKey("formPlugin") ? (AbstractReportFormPlugin) newInstance(def.getString("formPlugin")) : null;
        dataPlugin = (AbstractReportListDataPlugin) newInstance(def.getString("dataPlugin"));
        if (formPlugin != null) {
            formPlugin.initialize(model, view);
            model.setPropertyChangedListener(formPlugin::propertyChanged);
        }
    }

    static JSONObject loadDefinition(String formId) {
        try (InputStream in = ReportPage.class.getClassLoader().getResourceAsStream("forms/" + formId + ".json")) {
            if (in == null) throw new IllegalArgumentException("no form definition forms/" + formId + ".json");
            return JSON.parseObject(new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static Object newInstance(String className) {
        try {
            return Class.forName(className).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create plug-in " + className, e);
        }
    }

    /** Fills the model with the defaults and runs afterCreateNewData. */
    public void open() {
        model.createNewData();
        if (formPlugin != null) formPlugin.afterCreateNewData(new EventObject(this));
    }

    public void search() {
        searchCount++;
        ReportQueryParam param = new ReportQueryParam();
        for (String key : model.getFieldKeys()) {
            Object value = model.getValue(key);
            if ("mulbasedata".equals(model.getFieldType(key)) && value != null) {
                DynamicObjectCollection objs = new DynamicObjectCollection();
                for (DynamicObject row : (DynamicObjectCollection) value) objs.add(row.getDynamicObject("fbasedataid"));
                value = objs;
            }
            param.getFilter().addFilterItem(key, value);
        }
        if (formPlugin != null && !formPlugin.verifyQuery(param)) {
            if (searchListener != null) searchListener.accept(false);
            return;
        }
        List<AbstractReportColumn> cols = new ArrayList<>();
        for (Object key : def.getJSONArray("columns")) cols.add(new ReportColumn((String) key));
        DataSet ds;
        try {
            ds = dataPlugin.query(param, null);
            cols = dataPlugin.getColumns(cols);
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
        if (ds == null) ds = Algo.create("empty").createDataSetBuilder(new RowMeta(new Field[0])).build();
        columns = new ArrayList<>();
        for (AbstractReportColumn c : cols) columns.add((ReportColumn) c);
        result = Algo.cacheDataSet(ds);
        ReportCacheManager.getInstance().getCache().putReportTaskResult(getPageId(), LIST_KEY,
                new ReportTaskResult(result.getCacheId(), result.getRowCount()));
        if (formPlugin != null) formPlugin.afterQuery(param);
        if (searchListener != null) searchListener.accept(true);
    }

    public void setSearchListener(Consumer<Boolean> searchListener) {
        this.searchListener = searchListener;
    }

    public String getPageId() {
        return view.getFormShowParameter().getPageId();
    }

    public JSONObject getDefinition() {
        return def;
    }

    public FormDataModel getModel() {
        return model;
    }

    public FormView getView() {
        return view;
    }

    /** The list columns of the last search, as the data plug-in left them. */
    public List<ReportColumn> getColumns() {
        return columns;
    }

    /** The cached result of the last search. */
    public CachedDataSet getResult() {
        return result;
    }

    /** Searches started, including those stopped by verifyQuery. */
    public int getSearchCount() {
        return searchCount;
    }
}
