// The project's start, standing in for the host platform (kd.bos.*) that loads the report plug-ins; written for
// this project.
package kd.bos.report.host;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.qing.IQingDataProvider;
import kd.bos.entity.report.ReportColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.Chart;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.PieSeries;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.DataStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.report.qing.data.AbstractQingAnlsDataPlugin;
import kd.tmc.mon.report.helper.AcctBalanceServiceHelper;
import kd.tmc.mon.report.service.bankjournal.AccountBalanceQueryParam;
import kd.tmc.mon.report.service.bankjournal.AccountBalanceQueryService;

/**
 * Usage:
 *   ReportRunner &lt;store.json&gt; &lt;formId&gt; [field=value ...] [--parent=formId] [--params=json|@file]
 *                [--change=field=value]
 *   ReportRunner balance &lt;store.json&gt; [end yyyy-MM-dd] [begin yyyy-MM-dd]
 * Field values: multi values comma-separated, base data by id, dates yyyy-MM-dd. They are set before the search
 * without change events; --change sets one field after the first search, firing propertyChanged.
 */
public class ReportRunner {

    public static void main(String[] args) {
        if (args.length > 0 && "balance".equals(args[0])) {
            if (args.length < 2) usage();
            balance(args);
            return;
        }
        if (args.length < 2) usage();
        DataStore.load(Paths.get(args[0]));
        String parent = null;
        Map<String, Object> params = new LinkedHashMap<>();
        String change = null;
        Map<String, String> values = new LinkedHashMap<>();
        for (int i = 2; i < args.length; i++) {
            String a = args[i];
            if (a.startsWith("--parent=")) parent = a.substring(9);
            else if (a.startsWith("--params=")) params = JSON.parseObject(a.startsWith("--params=@") ? read(a.substring(10)) : a.substring(9));
            else if (a.startsWith("--change=")) change = a.substring(9);
            else if (a.contains("=")) values.put(a.substring(0, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
            else usage();
        }
        ReportPage page = new ReportPage(args[1], parent, params);
        page.getView().setTipListener(t -> System.out.println("tip: " + t));
        page.setSearchListener(done -> printSearch(page, done));
        System.out.println("open " + args[1] + " (page " + page.getPageId() + (parent == null ? "" : ", parent " + parent) + ")");
        page.open();
        for (Map.Entry<String, String> v : values.entrySet()) page.getModel().setValue(v.getKey(), v.getValue(), false);
        if (page.getSearchCount() == 0 || !values.isEmpty()) page.search();
        if (change != null) {
            int before = page.getSearchCount();
            String field = change.substring(0, change.indexOf('='));
            System.out.println("change " + change);
            page.getModel().setValue(field, change.substring(change.indexOf('=') + 1));
            if (page.getSearchCount() == before) {
                System.out.println("(the change ran no search; searching)");
                page.search();
            }
        }
    }

    private static void usage() {
        System.err.println("usage: ReportRunner <store.json> <formId> [field=value ...] [--parent=formId] [--params=json|@file]"
                + " [--change=field=value]\n       ReportRunner balance <store.json> [end yyyy-MM-dd] [begin yyyy-MM-dd]");
        System.exit(2);
    }

    private static void printSearch(ReportPage page, boolean done) {
        System.out.println("== search " + page.getSearchCount() + (done ? "" : ": stopped by verifyQuery"));
        if (!done) return;
        RowMeta meta = page.getResult().getRowMeta();
        List<String> cols = new ArrayList<>();
        for (ReportColumn c : page.getColumns()) if (!c.isHide()) cols.add(c.getFieldKey());
        System.out.println(String.join("\t", cols));
        for (Row row : page.getResult().getList(0, page.getResult().getRowCount())) {
            List<String> cells = new ArrayList<>();
            for (String c : cols) cells.add(meta.getFieldIndex(c) < 0 ? "" : fmt(row.get(c)));
            System.out.println(String.join("\t", cells));
        }
        for (String key : page.getDefinition().getJSONObject("controls").keySet()) {
            Object control = page.getView().getControl(key);
            if (control instanceof Chart) printChart(key, (Chart) control, page.getView().isVisible(key));
        }
        String qing = page.getDefinition().getString("qingPlugin");
        if (qing != null) printQing(page, qing);
    }

    private static void printChart(String key, Chart chart, boolean visible) {
        if (!visible || chart.getRefreshCount() == 0) {
            System.out.println(key + ": " + (visible ? "not drawn" : "hidden"));
            return;
        }
        for (Axis axis : chart.getAxes()) {
            if (axis.getType() == AxisType.category) System.out.println(key + " categories: " + String.join("\t", axis.getCategorys()));
        }
        for (Object s : chart.getSeries()) {
            List<String> cells = new ArrayList<>();
            if (s instanceof BarSeries) {
                for (Number n : ((BarSeries) s).getData()) cells.add(fmt(n));
                System.out.println(key + " series " + ((BarSeries) s).getName() + ": " + String.join("\t", cells));
            } else {
                for (ItemValue item : ((PieSeries) s).getItems()) cells.add(item.getName() + "=" + fmt(item.getValue()));
                System.out.println(key + " items: " + String.join("\t", cells));
            }
        }
    }

    /** Opens the BI analysis over the cached result of the page and prints its columns and rows. */
    private static void printQing(ReportPage page, String qingPlugin) {
        IQingDataProvider provider = (IQingDataProvider) ReportPage.newInstance(qingPlugin);
        FormShowParameter sp = new FormShowParameter();
        sp.setPageId("qing-" + page.getPageId());
        sp.setParentFormId(page.getView().getFormShowParameter().getFormId());
        sp.setParentPageId(page.getPageId());
        ((AbstractQingAnlsDataPlugin) provider).setView(new FormView(sp));
        List<String> names = new ArrayList<>();
        for (Object[] column : provider.getMeta(sp.getPageId())) names.add((String) column[0]);
        System.out.println("qing columns: " + String.join("\t", names));
        for (Object[] row : provider.getData(sp.getPageId(), 1, 1000).getRows()) {
            List<String> cells = new ArrayList<>();
            for (Object v : row) cells.add(fmt(v));
            System.out.println("qing row: " + String.join("\t", cells));
        }
    }

    static String fmt(Object v) {
        if (v == null) return "";
        if (v instanceof Double || v instanceof Float) v = BigDecimal.valueOf(((Number) v).doubleValue());
        if (v instanceof BigDecimal) {
            BigDecimal d = (BigDecimal) v;
            return (d.scale() > 6 ? d.setScale(6, RoundingMode.HALF_UP).stripTrailingZeros() : d).toPlainString();
        }
        if (v instanceof Date) return new SimpleDateFormat("yyyy-MM-dd").format((Date) v);
        if (v instanceof DynamicObject) return String.valueOf(((DynamicObject) v).getPkValue());
        return v.toString();
    }

    /** The short example of the account balance library calls on the store. */
    private static void balance(String[] args) {
        DataStore.load(Paths.get(args[1]));
        Date end = date(args.length > 2 ? args[2] : new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        Calendar cal = Calendar.getInstance();
        cal.setTime(end);
        int year = cal.get(Calendar.YEAR), month = cal.get(Calendar.MONTH) + 1;
        cal.set(Calendar.DAY_OF_MONTH, 1);
        Date begin = args.length > 3 ? date(args[3]) : cal.getTime();
        List<Long> orgIds = ids("bos_org");
        List<Long> currencyIds = ids("bd_currency");
        Set<Long> accountIds = new LinkedHashSet<>(ids("bd_accountbanks"));
        DataSet acctBankDs = QueryServiceHelper.queryDataSet("runner", "bd_accountbanks",
                "id accountbank.id, company.id org.id, currency.id currency.id", new QFilter[0], null);
        System.out.println("orgs " + orgIds + ", accounts " + accountIds + ", currencies " + currencyIds
                + ", begin " + fmt(begin) + ", end " + fmt(end));
        print("getJournalBalance_ByDate (bank)", AcctBalanceServiceHelper.getJournalBalance_ByDate(orgIds, accountIds, null, end, false));
        print("getJournalBalance_ByDate (cash)", AcctBalanceServiceHelper.getJournalBalance_ByDate(orgIds, null, null, end, true));
        List<DataSet> range = AcctBalanceServiceHelper.getJournalBalanceByDate(orgIds, acctBankDs, currencyIds, begin, end);
        print("getJournalBalanceByDate (accounts, begin)", range.get(0));
        print("getJournalBalanceByDate (accounts, end)", range.get(1));
        print("getJournalBalanceByDate (ids, end)", AcctBalanceServiceHelper.getJournalBalanceByDate(orgIds, accountIds, currencyIds, end));
        List<DataSet> timeRange = AcctBalanceServiceHelper.getJournalBalanceTimeRange(orgIds, acctBankDs, currencyIds, begin, end);
        for (int i = 0; i < timeRange.size(); i++) print("getJournalBalanceTimeRange " + (i == 0 ? "begin" : "end"), timeRange.get(i));
        AccountBalanceQueryParam param = new AccountBalanceQueryParam().setOrgIds(orgIds).setAccountIds(new ArrayList<>(accountIds))
                .setCurrencyIds(currencyIds).setBeginDate(begin).setEndDate(end);
        print("AccountBalanceQueryService.queryBankJournalBalance", new AccountBalanceQueryService().queryBankJournalBalance(param));
        long org = orgIds.get(0);
        System.out.println("getPeriodByDate(" + org + ", " + fmt(end) + "): " + AcctBalanceServiceHelper.getPeriodByDate(org, end));
        System.out.println("getPeriodByYearAndNumber(" + year + ", " + month + "): " + AcctBalanceServiceHelper
                .getPeriodByYearAndNumber(AcctBalanceServiceHelper.getPeriodTypeId(org), year, month));
    }

    private static void print(String title, DataSet ds) {
        System.out.println("-- " + title);
        System.out.print(ds == null ? "null\n" : AccountBalanceQueryService.printDataSet(ds));
    }

    private static List<Long> ids(String entity) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject o : DataStore.records(entity)) ids.add(o.getLong("id"));
        return ids;
    }

    private static String read(String file) {
        try {
            return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read " + file, e);
        }
    }

    private static Date date(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date yyyy-MM-dd: " + text);
        }
    }
}
