package kd.tmc.mon.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.Chart;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.PieSeries;
import kd.bos.orm.store.DataStore;
import kd.bos.report.host.ReportPage;

/**
 * The financial institution evaluation report, opened and searched through the host
 * classes (ReportPage: model, view, filter control, charts) as the runner does. Amounts are in ten-thousands of the
 * statistics currency; numbers are compared by value at 6 decimals ("-" stands for null).
 */
public class FinOrgEvaReportTest {
    private static final String ALL = "bank|finorgtype|amount_set|sort_set|amount_credit|sort_credit|amount_loan|sort_loan"
            + "|amount_acc|sort_acc|amount_dis|sort_dis|currency_rpt";
    private final List<String> tips = new ArrayList<>();
    private int ids;

    // ---------------------------------------------------------------- on the sample store

    @Test
    public void listRanksBanksOneByOneAndOtherTypesSummedInTenThousands() {
        DataStore.load(Paths.get("stubs/data/sample.json"));
        ReportPage page = q1("01,02,03,04,05");
        // Finance company = Group Finance (15) + Partner Finance (17); USD at today's 7.10; River Bank's credit line
        // spans the period.
        assertEquals(Arrays.asList(
                "City Bank|0|60|1|1000|1|200|1|50|1|40|1|1",
                "Finance company|1|6|2|300|4|100|2|30|2|10|3|1",
                "Harbour Bank|0|3.55|3|500|3|71|3|7.1|3|14.2|2|1",
                "River Bank|0|-|4|800|2|-|4|-|4|-|4|1"), table(page, ALL));
        assertTrue(tips.isEmpty());
    }

    @Test
    public void openedFormDefaultsAndOpenedFromFundFlowSearchesWithItsParameters() {
        DataStore.load(Paths.get("stubs/data/sample.json"));
        ReportPage plain = open(null, null);
        // Context org 1 has a finished cash-management init: standard currency CNY (1), rate table 1.
        assertEquals(1L, ((DynamicObject) plain.getModel().getValue("filter_statcurrency")).getPkValue());
        assertEquals(1L, ((DynamicObject) plain.getModel().getValue("exratetable")).getPkValue());
        assertEquals(0, plain.getSearchCount());

        String params = "{'filter_staperiod':'custom','filter_perioddate_startdate':'2026-01-01','filter_perioddate_enddate':"
                + "'2026-03-31','filter_repcurrency_id':1,'filter_currency_id':[1,2],'filter_queryway':'org','filter_orgview_id':8,"
                + "'filter_org_id':[1],'exratetable_id':1,'datasource':'bankjournal','statsinneracct':false}";
        Map<String, Object> map = JSON.parseObject(params.replace('\'', '"'));
        ReportPage other = open("mon_other", map);
        assertEquals(0, other.getSearchCount());
        assertEquals("thisyear", other.getModel().getValue("filter_staperiod"));

        ReportPage fromFlow = open("mon_fundflow", map);
        assertEquals(1, fromFlow.getSearchCount());
        assertEquals("custom", fromFlow.getModel().getValue("filter_staperiod"));
        // Only org 1's business: City Bank and River Bank's credit line.
        assertEquals(Arrays.asList("City Bank|60|1000|200|50|40", "River Bank|-|800|-|-|-"),
                table(fromFlow, "bank|amount_set|amount_credit|amount_loan|amount_acc|amount_dis"));
    }

    @Test
    public void eachQueryCheckGivesItsTipAndStopsTheQuery() {
        DataStore.load(Paths.get("stubs/data/sample.json"));
        Object[][] cases = {
                {"统计周期条件不能为空。", "filter_staperiod", ""},
                {"起止日期条件不能为空。", "filter_perioddate_startdate", null},
                {"起止日期条件不能为空。", "filter_perioddate_enddate", null},
                {"业务范围条件不能为空。", "filter_businessrange", ""},
                {"统计币种不能为空。", "filter_statcurrency", null},
                {"汇率表条件不能为空。", "exratetable", null}};
        for (Object[] c : cases) {
            tips.clear();
            ReportPage page = open(null, null);
            setQ1(page, "01,02,03,04,05");
            page.getModel().setValue((String) c[1], c[2], false);
            page.search();
            assertEquals(c[1].toString(), Arrays.asList(c[0]), tips);
            assertNull(c[1].toString(), page.getResult());
            assertEquals(0, ((Chart) page.getView().getControl("piechartap")).getRefreshCount());
        }
    }

    @Test
    public void barSeriesPerSelectedRangeCategoryPerInstitutionPieSumsRangesHiddenWithoutData() {
        DataStore.load(Paths.get("stubs/data/sample.json"));
        // Fund view 16 holds orgs 1 and 2, so the Finance company (org 3 only) drops out.
        ReportPage page = q1("01,02", "filter_queryway", "orgview", "filter_orgview", 16);
        assertTrue(page.getView().isVisible("histogramchartap") && page.getView().isVisible("piechartap"));
        assertEquals("City Bank,Harbour Bank,River Bank", categories(page));
        assertEquals("结算量=60,3.55,-;授信额度=1000,500,800", bars(page));
        assertEquals("City Bank=1060,Harbour Bank=503.55,River Bank=800", pie(page));

        search(page, "filter_perioddate_startdate", "2024-01-01", "filter_perioddate_enddate", "2024-12-31");
        assertEquals(0, page.getResult().getRowCount());
        assertFalse(page.getView().isVisible("histogramchartap"));
        assertFalse(page.getView().isVisible("piechartap"));
    }

    @Test
    public void changingTopNRerunsTheQuery() {
        DataStore.load(Paths.get("stubs/data/sample.json"));
        ReportPage page = q1("01,02,03,04,05");
        assertEquals(4, page.getResult().getRowCount());
        page.getModel().setValue("filter_topnum", "2");
        assertEquals(2, page.getSearchCount());
        assertEquals(Arrays.asList("City Bank", "Finance company"), table(page, "bank"));
        assertEquals("City Bank,Finance company", categories(page));
    }

    // ---------------------------------------------------------------- rules, on tiny stores

    /**
     * Ranges 02 and 03 only. Credit: A 30,000, B 20,000. Loans: A 10,000, B 50,000, C 40,000. Journal: A 10,000,
     * D 70,000 (settlement is not selected). Kept: a row with data in any selected range (A, B, C; not D). Unselected
     * amounts are 0 placeholders; each range is ranked on its own; the list follows the first selected range (credit:
     * A 3, B 2, C null lowest). Loan ranks: B 5 -> 1, C 4 -> 2, A 1 -> 3. A's credit and C's loan span the period.
     */
    @Test
    public void rangeWhereClausePlaceholderColumnsAndRankingPerRange() {
        ReportPage page = rangeStore();
        assertEquals(Arrays.asList("A|0|3|1|1|3|0|0", "B|0|2|2|5|1|0|0", "C|0|-|3|4|2|0|0"),
                table(page, "bank|amount_set|amount_credit|sort_credit|amount_loan|sort_loan|amount_acc|amount_dis"));
    }

    /** Same store: two series (the selected ranges); C has no credit, counted 0 in the pie: 0 + 4. A 3+1, B 2+5. */
    @Test
    public void chartsWithTwoRangesPieCountsAMissingRangeAsZero() {
        ReportPage page = rangeStore();
        assertEquals("A,B,C", categories(page));
        assertEquals("授信额度=3,2,-;借款额度=1,5,4", bars(page));
        assertEquals("A=4,B=7,C=4", pie(page));
    }

    /**
     * Settlement: banks A 60,000, B 50,000; finance companies F1 40,000 + F2 30,000 (type 1), securities S 10,000
     * (type 2). Other types sum per type and take the type's name: Finance company 7, Securities firm 1. Top N
     * counts the merged rows: top 2 = Finance company 7, A 6 (not A, B).
     */
    @Test
    public void otherInstitutionTypesSummedNamedByTypeAndTopN() {
        DataStore.loadJson(store(insts("11 A 0", "12 B 0", "15 F1 1", "17 F2 1", "16 S 2"),
                "'cas_bankjournal':[" + jr(1, 11, 1, "2026-01-05", 60000, 0) + "," + jr(1, 12, 1, "2026-01-05", 50000, 0)
                        + "," + jr(1, 15, 1, "2026-02-05", 0, 40000) + "," + jr(1, 17, 1, "2026-02-05", 30000, 0)
                        + "," + jr(1, 16, 1, "2026-03-05", 10000, 0) + "]"));
        ReportPage page = q1("01");
        assertEquals(Arrays.asList("Finance company|1|7|1", "A|0|6|2", "B|0|5|3", "Securities firm|2|1|4"),
                table(page, "bank|finorgtype|amount_set|sort_set"));
        search(page, "filter_topnum", "2");
        assertEquals(Arrays.asList("Finance company|7", "A|6"), table(page, "bank|amount_set"));
    }

    /**
     * Statistics currency CNY, rate table 1 holds only USD -> CNY 7 (from 2025-01-01). Journals of 10,000: A in CNY
     * -> 1; B in USD -> 7; C in EUR, no rate, counted at 1 -> 1.
     */
    @Test
    public void exchangeRateToStatisticsCurrencyAndMissingRateCountedAsOne() {
        DataStore.loadJson(store(insts("11 A 0", "12 B 0", "13 C 0"),
                "'bd_exrate':[{'id':1,'exratetable':{'id':1},'orgcur':{'id':2},'cur':{'id':1},'excval':7.00,'effectdate':'2025-01-01'}]",
                "'cas_bankjournal':[" + jr(1, 11, 1, "2026-01-05", 10000, 0) + "," + jr(1, 12, 2, "2026-01-05", 10000, 0)
                        + "," + jr(1, 13, 3, "2026-01-05", 0, 10000) + "]"));
        ReportPage page = q1("01");
        assertEquals(Arrays.asList("B|7|1", "A|1|1", "C|1|1"), table(page, "bank|amount_set|currency_rpt"));
    }

    /**
     * Accounts: A not direct; B direct (issetbankinterface); F at a finance company (type 1, direct by type). Journal
     * (debit + credit): A 6,000 + 4,000, B 77,000, F 66,000. Transaction details: A 99,000, B 20,000, F 30,000.
     * bankjournal: A 1, B 7.7, F 6.6; bankbalance: A 9.9, B 2, F 3; directconnacct: journal of A, details of B, F.
     */
    @Test
    public void settlementVolumeFromJournalDetailsOrTheDirectConnectSplit() {
        DataStore.loadJson(store(insts("11 A 0", "12 B 0 direct", "15 F 1"),
                "'cas_bankjournal':[" + jr(1, 11, 1, "2026-01-05", 6000, 4000) + "," + jr(1, 12, 1, "2026-01-05", 77000, 0)
                        + "," + jr(1, 15, 1, "2026-01-05", 66000, 0) + "]",
                "'bei_transdetail':[" + td(11, 99000) + "," + td(12, 20000) + "," + td(15, 30000) + "]"));
        ReportPage page = q1("01", "datasource", "bankjournal");
        assertEquals(Arrays.asList("B|7.7", "Finance company|6.6", "A|1"), table(page, "bank|amount_set"));
        search(page, "datasource", "bankbalance");
        assertEquals(Arrays.asList("A|9.9", "Finance company|3", "B|2"), table(page, "bank|amount_set"));
        search(page, "datasource", "directconnacct");
        assertEquals(Arrays.asList("Finance company|3", "B|2", "A|1"), table(page, "bank|amount_set"));
    }

    /**
     * Period codes against today's date, half-open ranges: thisyear [1 Jan, next 1 Jan), lastyear, thismonth [1st,
     * next 1st), lastmonth; custom [start, end + 1 day). Journals of 2^i ten-thousands on dates around those bounds.
     */
    @Test
    public void periodCodesFromTodayAndCustomEndMovedOneDayOn() {
        LocalDate today = LocalDate.now(), month = today.withDayOfMonth(1), year = today.withDayOfYear(1);
        Set<LocalDate> dates = new LinkedHashSet<>(Arrays.asList(today, month, month.minusDays(1), month.minusMonths(1),
                month.minusMonths(1).minusDays(1), month.plusMonths(1), year, year.minusDays(1), year.minusYears(1),
                year.minusYears(1).minusDays(1), year.plusYears(1)));
        List<String> rows = new ArrayList<>();
        for (LocalDate d : dates) rows.add(jr(1, 11, 1, d.toString(), 10000 << rows.size(), 0));
        DataStore.loadJson(store(insts("11 A 0"), "'cas_bankjournal':[" + String.join(",", rows) + "]"));
        Object[][] cases = {
                {"thisyear", year, year.plusYears(1)}, {"lastyear", year.minusYears(1), year},
                {"thismonth", month, month.plusMonths(1)}, {"lastmonth", month.minusMonths(1), month},
                {"custom", month.minusMonths(1), month}};
        ReportPage page = q1("01");
        for (Object[] c : cases) {
            long expected = 0, bit = 1;
            for (LocalDate d : dates) {
                if (!d.isBefore((LocalDate) c[1]) && d.isBefore((LocalDate) c[2])) expected += bit;
                bit <<= 1;
            }
            // custom: 1st of last month .. last day of last month, which is kept (end + 1 day).
            search(page, "filter_staperiod", c[0], "filter_perioddate_startdate", c[1].toString(),
                    "filter_perioddate_enddate", ((LocalDate) c[2]).minusDays(1).toString());
            assertEquals(c[0].toString(), expected == 0 ? Arrays.asList() : Arrays.asList("A|" + expected), table(page, "bank|amount_set"));
        }
    }

    /**
     * Journals at bank A by org: org n books 2^(n-1) ten-thousands. Management view 8: 1 > 2 > 3; view 20: 4 > 3.
     * Org 2 alone: 2; with subordinates (view 8): 2 + 3 -> 2 + 4 = 6; org view 20 (the view's orgs replace the
     * selected org 2): 4 and 3 -> 8 + 4 = 12; by org with none selected: all authorised orgs 1 + 2 + 4 + 8 = 15.
     */
    @Test
    public void orgScopeByOrgWithSubordinatesAndByOrgView() {
        DataStore.loadJson(store(insts("11 A 0"),
                "'bos_org_viewschema':[{'id':8,'name':'Management'},{'id':20,'name':'Other'}]",
                "'bos_org_structure':[{'id':1,'view':{'id':8},'org':{'id':1}},{'id':2,'view':{'id':8},'org':{'id':2},'parent':{'id':1}},"
                        + "{'id':3,'view':{'id':8},'org':{'id':3},'parent':{'id':2}},{'id':4,'view':{'id':8},'org':{'id':4}},"
                        + "{'id':5,'view':{'id':20},'org':{'id':4}},{'id':6,'view':{'id':20},'org':{'id':3},'parent':{'id':4}}]",
                "'cas_bankjournal':[" + jr(1, 11, 1, "2026-01-05", 10000, 0) + "," + jr(2, 11, 1, "2026-01-05", 20000, 0)
                        + "," + jr(3, 11, 1, "2026-01-05", 40000, 0) + "," + jr(4, 11, 1, "2026-01-05", 80000, 0) + "]"));
        ReportPage page = q1("01", "filter_org", "2");
        assertEquals(Arrays.asList("A|2"), table(page, "bank|amount_set"));
        search(page, "filter_isincludelower", true);
        assertEquals(Arrays.asList("A|6"), table(page, "bank|amount_set"));
        search(page, "filter_queryway", "orgview", "filter_orgview", 20);
        assertEquals(Arrays.asList("A|12"), table(page, "bank|amount_set"));
        search(page, "filter_queryway", "org", "filter_isincludelower", false, "filter_org", "");
        assertEquals(Arrays.asList("A|15"), table(page, "bank|amount_set"));
    }

    // ---------------------------------------------------------------- helpers

    /** Opens mon_finorgeva as the host does (defaults, afterCreateNewData), recording its tips. */
    private ReportPage open(String parent, Map<String, Object> params) {
        ReportPage page = new ReportPage("mon_finorgeva", parent, params);
        page.getView().setTipListener(tips::add);
        page.open();
        return page;
    }

    /** Fills the filter panel (no change events) with key, value pairs and searches. */
    private static ReportPage search(ReportPage page, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) page.getModel().setValue((String) kv[i], kv[i + 1], false);
        page.search();
        return page;
    }

    private static void setQ1(ReportPage page, String ranges) {
        Object[] kv = {"filter_staperiod", "custom", "filter_perioddate_startdate", "2026-01-01", "filter_perioddate_enddate",
                "2026-03-31", "filter_businessrange", ranges, "filter_statcurrency", 1, "exratetable", 1};
        for (int i = 0; i < kv.length; i += 2) page.getModel().setValue((String) kv[i], kv[i + 1], false);
    }

    /** A new page searched over the custom period 2026-01-01..2026-03-31 in CNY, rate table 1, plus more fields. */
    private ReportPage q1(String ranges, Object... more) {
        ReportPage page = open(null, null);
        setQ1(page, ranges);
        return search(page, more);
    }

    /** Ranges 02 and 03 over the store of rangeWhereClausePlaceholderColumnsAndRankingPerRange. */
    private ReportPage rangeStore() {
        String cl = "'startdate':'2026-02-01','enddate':'2027-01-31','org':{'id':1},'currency':{'id':1},'banktype':'bd_finorginfo'";
        String span = cl.replace("2026-02-01", "2025-06-01"); // starts before the period and ends after it
        DataStore.loadJson(store(insts("11 A 0", "12 B 0", "13 C 0", "14 D 0"),
                "'cfm_creditlimit':[{'id':1,'bank':{'id':11,'name':'A'},'totalamt':30000.00," + span + "},"
                        + "{'id':2,'bank':{'id':12,'name':'B'},'totalamt':20000.00," + cl + "}]",
                "'cfm_loancontractbill':[{'id':1,'creditor':11,'amount':10000.00,'lendernature':'outgroup'," + cl + "},"
                        + "{'id':2,'creditor':12,'amount':50000.00,'lendernature':'outgroup'," + cl + "},"
                        + "{'id':3,'creditor':13,'amount':40000.00,'lendernature':'outgroup'," + span + "}]",
                "'cas_bankjournal':[" + jr(1, 11, 1, "2026-01-05", 10000, 0) + "," + jr(1, 14, 1, "2026-01-05", 70000, 0) + "]"));
        return q1("02,03");
    }

    /** A store: orgs 1-4, currencies CNY 1 / USD 2 / EUR 3, rate table 1, institution types, and the given entities. */
    private static String store(String... entities) {
        return ("{'context':{'user':1,'org':1},'bos_org':[{'id':1,'name':'O1'},{'id':2,'name':'O2'},{'id':3,'name':'O3'},"
                + "{'id':4,'name':'O4'}],'bd_currency':[{'id':1,'name':'CNY'},{'id':2,'name':'USD'},{'id':3,'name':'EUR'}],"
                + "'bd_exratetable':[{'id':1,'name':'Rates'}],'bd_finorgtype':[{'id':20,'type':'0','name':'Bank','enable':'1'},"
                + "{'id':21,'type':'1','name':'Finance company','enable':'1'},{'id':22,'type':'2','name':'Securities firm',"
                + "'enable':'1'}]," + String.join(",", entities) + "}").replace('\'', '"');
    }

    /**
     * Institutions ("id name type [direct]") and one account each: account id+100, number "N"+id, org 1, the
     * institution's type, not inner.
     */
    private static String insts(String... specs) {
        List<String> orgs = new ArrayList<>(), accts = new ArrayList<>();
        for (String spec : specs) {
            String[] s = spec.split(" ");
            orgs.add("{'id':" + s[0] + ",'name':'" + s[1] + "','finorgtype':{'id':" + (20 + Integer.parseInt(s[2])) + ",'type':'"
                    + s[2] + "'},'enable':true}");
            accts.add("{'id':" + (100 + Integer.parseInt(s[0])) + ",'bankaccountnumber':'N" + s[0] + "','company':{'id':1},"
                    + "'bank':{'id':" + s[0] + ",'name':'" + s[1] + "'},'finorgtype':'" + s[2] + "','issetbankinterface':"
                    + (s.length > 3) + ",'inneracct':0,'enable':true}");
        }
        return "'bd_finorginfo':[" + String.join(",", orgs) + "],'bd_accountbanks':[" + String.join(",", accts) + "]";
    }

    /** A bank journal row on the account of institution inst. */
    private String jr(long org, long inst, long currency, String date, long debit, long credit) {
        return "{'id':" + (++ids) + ",'org':{'id':" + org + "},'accountbank':{'id':" + (100 + inst) + ",'bankaccountnumber':'N" + inst
                + "'},'currency':{'id':" + currency + "},'bookdate':'" + date + "','debitamount':" + debit + ".00,'creditamount':"
                + credit + ".00}";
    }

    /** A CNY transaction detail of org 1 on 2026-02-10 on the account of institution inst. */
    private String td(long inst, long debit) {
        return "{'id':" + (++ids) + ",'company':{'id':1},'accountbank':{'id':" + (100 + inst) + ",'bankaccountnumber':'N" + inst
                + "'},'currency':{'id':1},'bizdate':'2026-02-10','debitamount':" + debit + ".00,'creditamount':0.00}";
    }

    /** The result rows of the last search, each as "col|col|..." of the given columns. */
    private static List<String> table(ReportPage page, String columns) {
        List<String> out = new ArrayList<>();
        for (Row row : page.getResult().getList(0, page.getResult().getRowCount())) {
            List<String> cells = new ArrayList<>();
            for (String c : columns.split("\\|")) cells.add(fmt(row.get(c)));
            out.add(String.join("|", cells));
        }
        return out;
    }

    private static String fmt(Object v) {
        if (v == null) return "-";
        if (!(v instanceof Number)) return v.toString();
        BigDecimal d = new BigDecimal(v.toString()).setScale(6, RoundingMode.HALF_UP).stripTrailingZeros();
        return d.signum() == 0 ? "0" : d.toPlainString();
    }

    private static String categories(ReportPage page) {
        for (Axis a : ((Chart) page.getView().getControl("histogramchartap")).getAxes()) {
            if (a.getType() == AxisType.category) return String.join(",", a.getCategorys());
        }
        return null;
    }

    /** The bar series as "name=v,v;name=v,v". */
    private static String bars(ReportPage page) {
        List<String> out = new ArrayList<>();
        for (Object s : ((Chart) page.getView().getControl("histogramchartap")).getSeries()) {
            List<String> cells = new ArrayList<>();
            for (Number n : ((BarSeries) s).getData()) cells.add(fmt(n));
            out.add(((BarSeries) s).getName() + "=" + String.join(",", cells));
        }
        return String.join(";", out);
    }

    /** The pie slices as "name=v,name=v". */
    private static String pie(ReportPage page) {
        List<String> out = new ArrayList<>();
        for (Object s : ((Chart) page.getView().getControl("piechartap")).getSeries()) {
            for (ItemValue item : ((PieSeries) s).getItems()) out.add(item.getName() + "=" + fmt(item.getValue()));
        }
        return String.join(",", out);
    }
}
