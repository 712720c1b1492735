// Stand-in for the treasury framework (kd.tmc.fbp.*), written for this project: report bases.
package kd.tmc.fbp.report.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;

/**
 * Base of a tree report's data plug-in. query runs: queryDataSet, addExchangeRateAndCurrencyUnit, the tree columns
 * (statcurrency, sumlevel 0, rowid, pid 0, level 1), addSubRowDataSet, addSumRowDataSet, reDealResultDataSet.
 * An empty result of queryDataSet is returned as it is.
 */
public abstract class AbstractTmcTreeReportDataPlugin extends AbstractTmcListDataPlugin {
    protected final String sumField = "sumlevel";
    private ReportQueryParam queryParam;

    @Override
    public DataSet query(ReportQueryParam param, Object selectedObj) throws Throwable {
        queryParam = param;
        Map<String, Object> paramMap = transQueryParam(param);
        DataSet ds = queryDataSet(param);
        if (ds == null || ds.isEmpty()) return ds;
        ds = addExchangeRateAndCurrencyUnit(ds, paramMap);
        ds = addTreeFields(ds, paramMap);
        ds = addSubRowDataSet(ds, paramMap);
        ds = addSumRowDataSet(ds, paramMap);
        return reDealResultDataSet(ds, param);
    }

    public abstract DataSet queryDataSet(ReportQueryParam queryParam);

    public DataSet reDealResultDataSet(DataSet dataSet, ReportQueryParam queryParam) {
        return dataSet;
    }

    /** Amount fields in the bill currency, converted to the statistics currency as f_report. */
    protected List<String> orinalAmountField() {
        return Collections.emptyList();
    }

    public List<String> sumAmountFields() {
        List<String> out = new ArrayList<>();
        for (String f : orinalAmountField()) out.add(f + "_report");
        return out;
    }

    /** The field that holds the name of sub-total and total rows. */
    public String sumNameField() {
        return "";
    }

    public List<String> groupFields() {
        return Collections.emptyList();
    }

    /** When true, rowid is the org of getBizAndReportOrgProp (left: org id field). */
    protected boolean isNeedOrgTree() {
        return false;
    }

    public Pair<String, String> getBizAndReportOrgProp() {
        return Pair.of("org", "orgname");
    }

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    /** Filter item name -> value. */
    public Map<String, Object> transQueryParam(ReportQueryParam param) {
        Map<String, Object> map = new HashMap<>();
        for (FilterItemInfo item : param.getFilter().getFilterItems()) map.put(item.getPropName(), item.getValue());
        return map;
    }

    /** The orgs of filter_org, else the user's authorised orgs. */
    public List<Long> getQueryOrgIds(ReportQueryParam param) {
        FilterItemInfo item = param.getFilter().getFilterItem("filter_org");
        List<Long> ids = new ArrayList<>();
        if (item != null && item.getValue() instanceof Collection) {
            for (Object o : (Collection<?>) item.getValue()) ids.add(toLong(o));
        }
        if (!ids.isEmpty()) return ids;
        return TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), null, null, null);
    }

    /** Each orinalAmountField f becomes f_report = f x rate(currency -> filter_statcurrency) of exratetable at filter_cutoffdate. */
    protected DataSet addExchangeRateAndCurrencyUnit(DataSet bizDataSet, Map<String, Object> paramMap) {
        List<String> amounts = orinalAmountField();
        Long table = idOf(paramMap.get("exratetable"));
        Long to = idOf(paramMap.get("filter_statcurrency"));
        Date date = (Date) paramMap.get("filter_cutoffdate");
        Field[] fields = bizDataSet.getRowMeta().getFields();
        int cur = bizDataSet.getRowMeta().getFieldIndex("currency");
        boolean[] converted = new boolean[fields.length];
        for (int i = 0; i < fields.length; i++) {
            converted[i] = amounts.contains(fields[i].getName());
            if (converted[i]) fields[i] = new Field(fields[i].getName() + "_report", DataType.BigDecimalType);
        }
        Map<Long, BigDecimal> rates = new HashMap<>();
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rows(bizDataSet)) {
            Long from = cur < 0 ? to : toLong(row[cur]);
            BigDecimal rate = from == null ? null
                    : rates.computeIfAbsent(from, f -> BaseDataServiceHelper.getExchangeRate(table, f, to, date));
            for (int i = 0; i < fields.length; i++) {
                if (converted[i]) {
                    BigDecimal v = toDecimal(row[i]);
                    row[i] = v == null || rate == null ? null : v.multiply(rate);
                }
            }
            out.add(row);
        }
        return build(new RowMeta(fields), out);
    }

    private DataSet addTreeFields(DataSet ds, Map<String, Object> paramMap) {
        RowMeta meta = ds.getRowMeta();
        List<Field> fields = new ArrayList<>(Arrays.asList(meta.getFields()));
        fields.add(new Field("statcurrency", DataType.LongType));
        fields.add(new Field(sumField, DataType.IntegerType));
        fields.add(new Field("rowid", DataType.LongType));
        fields.add(new Field("pid", DataType.LongType));
        fields.add(new Field("level", DataType.IntegerType));
        Long stat = idOf(paramMap.get("filter_statcurrency"));
        int org = isNeedOrgTree() ? meta.getFieldIndex(getBizAndReportOrgProp().getLeft()) : -1;
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rows(ds)) {
            Object[] r = Arrays.copyOf(row, row.length + 5);
            r[row.length] = stat;
            r[row.length + 1] = 0;
            r[row.length + 2] = org >= 0 ? toLong(row[org]) : DBServiceHelper.genGlobalLongId();
            r[row.length + 3] = 0L;
            r[row.length + 4] = 1;
            out.add(r);
        }
        return build(new RowMeta(fields.toArray(new Field[0])), out);
    }

    /** When groupFields() has more than two fields: after the rows of each value of the first, its sub-total row (sumlevel 1). */
    protected DataSet addSubRowDataSet(DataSet bizDs, Map<String, Object> paramMap) {
        List<String> groups = groupFields();
        if (groups.size() <= 2) return bizDs;
        RowMeta meta = bizDs.getRowMeta();
        int key = meta.getFieldIndex(groups.get(0));
        List<Object[]> out = new ArrayList<>();
        for (List<Object[]> part : groups(bizDs, groups.subList(0, 1)).values()) {
            out.addAll(part);
            Object[] sub = totalRow(meta, part, 1, "小计");
            sub[key] = part.get(0)[key];
            out.add(sub);
        }
        return build(meta, out);
    }

    /** One total row (sumlevel 2) of sumAmountFields() over the detail rows, named in sumNameField(). */
    protected DataSet addSumRowDataSet(DataSet bizDs, Map<String, Object> paramMap) {
        List<Object[]> out = rows(bizDs);
        if (out.isEmpty()) return bizDs;
        int level = bizDs.getRowMeta().getFieldIndex(sumField);
        List<Object[]> details = new ArrayList<>();
        for (Object[] row : out) if (level < 0 || Long.valueOf(0).equals(toLong(row[level]))) details.add(row);
        out.add(totalRow(bizDs.getRowMeta(), details, 2, "合计"));
        return build(bizDs.getRowMeta(), out);
    }

    private Object[] totalRow(RowMeta meta, List<Object[]> rows, int level, String name) {
        Object[] t = new Object[meta.getFieldCount()];
        for (String f : sumAmountFields()) {
            int i = meta.getFieldIndex(f);
            if (i >= 0) t[i] = sum(rows, i);
        }
        set(meta, t, sumNameField(), name);
        int stat = meta.getFieldIndex("statcurrency");
        set(meta, t, "statcurrency", rows.isEmpty() || stat < 0 ? null : rows.get(0)[stat]);
        set(meta, t, sumField, level);
        set(meta, t, "rowid", DBServiceHelper.genGlobalLongId());
        set(meta, t, "pid", 0L);
        set(meta, t, "level", 1);
        return t;
    }

    /** One row per group: the group fields, nameField "小计", the sums of sumFields, sumlevel 1. */
    public DataSet addSubTotalDataSet(DataSet ds, List<String> groupFields, List<String> sumFields, String nameField) {
        RowMeta in = ds.getRowMeta();
        List<Field> fields = new ArrayList<>();
        for (String g : groupFields) fields.add(in.getField(in.getFieldIndex(g)));
        if (!groupFields.contains(nameField)) fields.add(new Field(nameField, DataType.StringType));
        for (String s : sumFields) fields.add(new Field(s, DataType.BigDecimalType));
        fields.add(new Field(sumField, DataType.IntegerType));
        return groupTotals(ds, new RowMeta(fields.toArray(new Field[0])), groupFields, sumFields, nameField, "小计", 1);
    }

    /** The input's columns, one row per group: the group fields, nameField "合计", the sums of sumFields, sumlevel 2. */
    public DataSet addAllTotalDataSet(DataSet ds, List<String> sumFields, List<String> groupFields, String nameField) {
        return groupTotals(ds, ds.getRowMeta(), groupFields, sumFields, nameField, "合计", 2);
    }

    /** One row of meta per group of ds: the group fields, name in nameField, the sums of sumFields, sumField = level. */
    private DataSet groupTotals(DataSet ds, RowMeta meta, List<String> groupFields, List<String> sumFields,
                                String nameField, String name, int level) {
        RowMeta in = ds.getRowMeta();
        List<Object[]> out = new ArrayList<>();
        for (List<Object[]> part : groups(ds, groupFields).values()) {
            Object[] t = new Object[meta.getFieldCount()];
            for (String g : groupFields) t[meta.getFieldIndex(g)] = part.get(0)[in.getFieldIndex(g)];
            set(meta, t, nameField, name);
            for (String s : sumFields) t[meta.getFieldIndex(s)] = sum(part, in.getFieldIndex(s));
            set(meta, t, sumField, level);
            out.add(t);
        }
        return build(meta, out);
    }

    private static Map<List<Object>, List<Object[]>> groups(DataSet ds, List<String> groupFields) {
        Map<List<Object>, List<Object[]>> map = new LinkedHashMap<>();
        for (Object[] row : rows(ds)) {
            List<Object> key = new ArrayList<>();
            for (String g : groupFields) key.add(row[ds.getRowMeta().getFieldIndex(g)]);
            map.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
        }
        return map;
    }

    private static List<Object[]> rows(DataSet ds) {
        List<Object[]> out = new ArrayList<>();
        int n = ds.getRowMeta().getFieldCount();
        for (Row r : ds.copy()) {
            Object[] v = new Object[n];
            for (int i = 0; i < n; i++) v[i] = r.get(i);
            out.add(v);
        }
        return out;
    }

    private static DataSet build(RowMeta meta, List<Object[]> rows) {
        DataSetBuilder b = Algo.create("tmcTreeReport").createDataSetBuilder(meta);
        for (Object[] r : rows) b.append(r);
        return b.build();
    }

    private static void set(RowMeta meta, Object[] row, String field, Object value) {
        int i = field == null || field.isEmpty() ? -1 : meta.getFieldIndex(field);
        if (i >= 0) row[i] = value;
    }

    private static BigDecimal sum(List<Object[]> rows, int i) {
        BigDecimal s = BigDecimal.ZERO;
        for (Object[] r : rows) if (toDecimal(r[i]) != null) s = s.add(toDecimal(r[i]));
        return s;
    }

    private static BigDecimal toDecimal(Object v) {
        if (v == null || v instanceof BigDecimal) return (BigDecimal) v;
        return new BigDecimal(v.toString());
    }

    private static Long idOf(Object v) {
        return v == null ? null : toLong(v);
    }

    private static Long toLong(Object v) {
        if (v instanceof DynamicObject) v = ((DynamicObject) v).getPkValue();
        if (v instanceof Number) return ((Number) v).longValue();
        return v == null ? null : Long.valueOf(v.toString().trim());
    }
}
