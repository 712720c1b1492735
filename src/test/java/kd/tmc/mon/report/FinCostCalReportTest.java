package kd.tmc.mon.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

import kd.bos.algo.Row;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.report.ReportColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.orm.store.DataStore;
import kd.bos.report.host.ReportPage;
import kd.tmc.mon.report.qing.FinCostCalQingAnlsDataPlugin;

/**
 * Financing cost report driven as the host does: the form mon_fincostcal is opened through
 * ReportPage, filters are set, the search runs the data plug-in and getColumns, and the Qing plug-in reads the
 * cached result. Tests on the sample store use stubs/data/sample.json (period 2026-01-01..04-01 = 90 days);
 * rule tests use tiny inline stores over 2026-01-01..01-31 (getDiffDays - 1 = 30 days) at rate 3.6 %, so a bill's
 * interest is 0.0001 x principal per day.
 */
public class FinCostCalReportTest {
    private static final String APR = "2026-04-01";
    private static final String JAN = "2026-01-31";
    private static final List<String> DIMS = Arrays.asList("orgname", "textcreditor", "currency", "currencyname");

    // ---------------------------------------------------------------- on the sample store

    /** the org, currency and creditor-and-org views in tile mode, and each source on its own. */
    @Test
    public void costReportViewsAndSources() {
        sample();
        ReportPage org = search(APR, "orgname");
        assertEquals(Arrays.asList("Head office", "North branch", "South branch", "合计"), column(org, "orgname"));
        amounts(row(org, "orgname", "Head office"), 2400000, 28800, 9000, 37800); // 1001 + bond 1005
        amounts(row(org, "orgname", "North branch"), 1150000, 13500, 0, 13500); // sl 1002 + USD 1004 x 7.00
        amounts(row(org, "orgname", "South branch"), 1900000, 34200, 18000, 52200); // lease 1003
        Row total = row(org, "orgname", "合计");
        amounts(total, 5450000, 76500, 27000, 103500);
        num(2, total.get("sumlevel"));
        num(90, total.get("days"));
        num(1, total.get("tarcurrency"));
        num(76500 / 90.0, total.get("avedayinst"));
        num(76500e3 / (5450000 * 90.0), total.get("averate"));
        num(76500e3 / (5450000 * 90.0) / 10 * 360, total.get("aveyaerrate"));
        num(103500e2 * 360 / (90 * 5450000.0), total.get("comprate"));

        ReportPage cur = search(APR, "currency");
        assertEquals(Arrays.asList("CNY", "USD", "合计"), column(cur, "currencyname"));
        amounts(row(cur, "currencyname", "CNY"), 5100000, 70200, 27000, 97200);
        amounts(row(cur, "currencyname", "USD"), 350000, 6300, 0, 6300);

        // six creditor/org leaves (Harbour's CNY and USD rows merged), a subtotal per creditor type, the total
        ReportPage co = search(APR, "creditororg");
        assertEquals(10, rows(co).size());
        amounts(row(co, "textcreditor", "Harbour Bank Main Branch"), 750000, 9180, 0, 9180);
        List<Double> subtotals = new ArrayList<>();
        for (Row r : rows(co)) if (num(r.get("sumlevel")) == 1) subtotals.add(num(r.get("daybalance")));
        assertEquals(Arrays.asList(1950000d, 2800000d, 700000d), subtotals);
        amounts(row(co, "sumlevel", "2"), 5450000, 76500, 27000, 103500);

        amounts(row(search(APR, "orgname", "filter_data=cfm"), "orgname", "合计"), 1950000, 20700, 9000, 29700);
        amounts(row(search(APR, "orgname", "filter_data=bdim"), "orgname", "合计"), 1600000, 21600, 0, 21600);
        amounts(row(search(APR, "orgname", "filter_data=fl"), "orgname", "合计"), 1900000, 34200, 18000, 52200);
    }

    /** creditor tree with bank-category / org-type parents, type subtotals and the grand total last. */
    @Test
    public void creditorTree() {
        sample();
        ReportPage p = search(APR, "textcreditor");
        assertEquals(Arrays.asList("City Bank Beijing Branch", "City Bank Shanghai Branch", "Harbour Bank Main Branch",
                "City Bank", "Harbour Bank", "银行小计", "East Securities", "Sun Leasing", "Securities firm",
                "Leasing company", "非银行小计", "Pension Fund A", "其他小计", "合计"), column(p, "textcreditor"));
        Row city = row(p, "textcreditor", "City Bank"); // category 5 = Beijing 800,000 + Shanghai 400,000
        amounts(city, 1200000, 11520, 9000, 20520);
        num(1, city.get("isgroupnode"));
        num(5, city.get("rowid"));
        num(5, row(p, "textcreditor", "City Bank Shanghai Branch").get("pid"));
        num(24, row(p, "textcreditor", "Sun Leasing").get("pid"));
        num(24, row(p, "textcreditor", "Leasing company").get("rowid"));
        num(0, row(p, "textcreditor", "Pension Fund A").get("pid"));
        amounts(row(p, "textcreditor", "银行小计"), 1950000, 20700, 9000, 29700);
        amounts(row(p, "textcreditor", "非银行小计"), 2800000, 47160, 18000, 65160);
        amounts(row(p, "textcreditor", "其他小计"), 700000, 8640, 0, 8640);
        Row total = row(p, "textcreditor", "合计");
        amounts(total, 5450000, 76500, 27000, 103500);
        num(2, total.get("sumlevel"));
        num(90, total.get("days"));
    }

    /** getColumns hides the dimension columns that the view does not show; the amounts always show. */
    @Test
    public void columnsPerView() {
        sample();
        assertEquals(Arrays.asList("textcreditor", "currency", "currencyname"), hidden(search(APR, "orgname")));
        assertEquals(Arrays.asList("orgname", "textcreditor"), hidden(search(APR, "currency")));
        assertEquals(Arrays.asList("currency", "currencyname"), hidden(search(APR, "creditororg")));
        assertEquals(Arrays.asList("orgname", "currency", "currencyname"), hidden(search(APR, "textcreditor")));
    }

    /** Qing analysis over the cached report: columns from the data's dimension fields, then paged rows. */
    @Test
    public void qingAnalysis() {
        sample();
        FinCostCalQingAnlsDataPlugin qing = openQing(search(APR, "orgname"));
        assertEquals(Arrays.asList("orgname", "daybalance", "days", "totalinstamt", "avedayinst", "averate"), qingColumns(qing));
        List<Object[]> all = qing.getData("qing", 1, 1000).getRows();
        assertEquals(4, all.size());
        assertEquals("Head office", all.get(0)[0]);
        cells(all.get(0), 2400000, 90, 28800, 320, 28800e3 / (2400000 * 90.0));
        assertEquals("合计", all.get(3)[0]);
        cells(all.get(3), 5450000, 90, 76500, 850, 76500e3 / (5450000 * 90.0));
        QingData page = qing.getData("qing", 2, 2); // start is 1-based: rows 2 and 3
        assertEquals(2, page.getRows().size());
        assertEquals("North branch", page.getRows().get(0)[0]);
        assertEquals("South branch", page.getRows().get(1)[0]);
        assertTrue(qing.getData("qing", 5, 10).getRows().isEmpty());
        // creditor-and-org view: both dimension columns, in the data's field order
        assertEquals(Arrays.asList("textcreditor", "orgname", "daybalance", "days", "totalinstamt", "avedayinst", "averate"),
                qingColumns(openQing(search(APR, "creditororg"))));
        // opened before the report has cached a result: the empty schema's column, no rows
        FinCostCalQingAnlsDataPlugin none = openQing(new ReportPage("mon_fincostcal", null, null));
        assertEquals(Arrays.asList("orgname", "daybalance", "days", "totalinstamt", "avedayinst", "averate"), qingColumns(none));
        assertTrue(none.getData("qing", 1, 10).getRows().isEmpty());
    }

    // ---------------------------------------------------------------- rules, on tiny stores

    /**
     * Daily average balance = (A + B) / 30: A = balance owed at the cutoff x days outstanding, B = each in-period
     * repayment x days before it. A repayment before the start only lowers the balance; one after the cutoff counts
     * for nothing.
     */
    @Test
    public void dailyAverageBalanceIsAPlusBOverPeriodDays() {
        store(loan(11, 1, 1, "loan", "bank", 11, "Bank A", "1000.0", "2025-12-01", "2027-01-01", "")
                        + "," + loan(12, 2, 1, "loan", "bank", 11, "Bank A", "1000.0", "2026-01-11", "2027-01-01", ""),
                "'cfm_repaymentbill':[" + repay(91, "loan", false, "2025-12-15", 11, "100.0", "")
                        + "," + repay(92, "loan", false, "2026-01-11", 11, "400.0", "")
                        + "," + repay(93, "loan", false, "2026-02-10", 11, "200.0", "")
                        + "," + repay(94, "loan", false, "2026-01-21", 12, "400.0", "") + "]");
        ReportPage p = search(JAN, "orgname");
        // drawn before: A = (1000-100-400) x 30, B = 400 x 10 (01-01..01-10): (15000 + 4000) / 30
        num(19000 / 30.0, row(p, "orgname", "Head office").get("daybalance"));
        // drawn 01-11: A = 600 x 20 (01-11..01-30), B = 400 x 10 (01-11..01-20): (12000 + 4000) / 30
        num(16000 / 30.0, row(p, "orgname", "North branch").get("daybalance"));
    }

    /**
     * A syndicated bill gives one row per bank with its share; a syndicated repayment lowers only the bank it names
     * (a bank repaid in full keeps its row, whatever other bills repay), and the bill's interest and fee are split
     * by share. A bond buyback lowers only the investor it names (by investor id,
     * else by entry id); a plain bond repayment is spread by the investors' remaining shares.
     */
    @Test
    public void syndicatedAndBondRepaymentsGoToTheirOwnCreditor() {
        String sl = loan(21, 1, 1, "sl", "bank", 0, "Syndicate", "100000.0", "2025-12-01", "2027-01-01",
                ",'banksyndicate_entry':[{'id':211,'e_bank':{'id':11,'name':'Bank A'},'e_shareamount':60000.0},"
                        + "{'id':212,'e_bank':{'id':12,'name':'Bank B'},'e_shareamount':40000.0}]");
        String bond = bill(22, 1, 1, "bond", "", 0, "", "100000.0", "2025-12-01", "2027-01-01",
                ",'investor_entry':[{'id':221,'e_investortype':'finorg','e_investorid':16,'e_investorname':'Investor X','e_investamount':60000.0},"
                        + "{'id':222,'e_investortype':'other','e_investorid':0,'e_investorname':'Investor Y','e_investamount':40000.0}]");
        store("'cfm_loanbill':[" + sl + "],'cfm_loanbill_bond':[" + bond + "]",
                "'cfm_repaymentbill':[{'id':95,'org':{'id':1},'loantype':'sl','isbuyback':false,'bizdate':'2026-01-11','billstatus':'C',"
                        + "'confirmstatus':'yetconfirm','loans':[],'slentryentity':[{'id':951,'s_loanbillno':21,'s_bank':12,'s_repayamount':40000.0}]},"
                        + repay(96, "bond", true, "2026-01-06", 22, "50000.0", ",'buyback_entry':["
                        + "{'id':961,'e_investorid':16,'e_investentryid':221,'e_buybackamt':40000.0},"
                        + "{'id':962,'e_investorid':0,'e_investentryid':222,'e_buybackamt':10000.0}]")
                        + "," + repay(97, "bond", false, "2026-01-11", 22, "25000.0", "") + "],"
                        + "'cfm_feebill':[" + fee(83, 21, "3970.0") + "]");
        ReportPage p = search(JAN, "creditororg");
        // Bank B repays its 40,000 on 01-11: 40000 x 10 / 30; Bank A keeps its 60,000 share
        num(400000 / 30.0, row(p, "textcreditor", "Bank B").get("daybalance"));
        num(60000, row(p, "textcreditor", "Bank A").get("daybalance"));
        // bill interest (100000 x 10 + 60000 x 20) x 0.0001 = 220, fee 3970 x 31 / 397 = 310, both split 60 : 40
        amounts(row(p, "textcreditor", "Bank A"), 60000, 132, 186, 318);
        amounts(row(p, "textcreditor", "Bank B"), 400000 / 30.0, 88, 124, 212);
        // buyback on 01-06 (5 days): X 60000-40000 = 20000, Y 40000-10000 = 30000 left; then 25,000 on 01-11
        // (10 days) spread by the remaining shares 0.4 : 0.6 = 10000 : 15000, not by the drawn shares 0.6 : 0.4
        num((10000 * 30 + 40000 * 5 + 10000 * 10) / 30.0, row(p, "textcreditor", "Investor X").get("daybalance"));
        num((15000 * 30 + 10000 * 5 + 15000 * 10) / 30.0, row(p, "textcreditor", "Investor Y").get("daybalance"));
    }

    /**
     * Fee x getDiffDays(max(draw, start), min(end of term, cutoff)) / getDiffDays(draw, end of term); the term ends
     * at the clear date when the bill is fully repaid, else at expiry; a term that ended before the start weighs
     * nothing. compamt = interest + amortised fee.
     */
    @Test
    public void feeIsAmortisedOverTheTermEndingAtTheClearDate() {
        store(loan(31, 1, 1, "loan", "bank", 11, "Bank A", "1000.0", "2025-12-01", "2026-03-31", "")
                        + "," + loan(33, 1, 1, "loan", "bank", 11, "Bank A", "1000.0", "2025-12-01", "2025-12-20", "")
                        + "," + loan(32, 2, 1, "loan", "bank", 11, "Bank A", "1000.0", "2025-12-01", "2026-12-01",
                        ",'cleardate':'2026-01-21'"),
                "'cfm_repaymentbill':[" + repay(98, "loan", false, "2026-01-21", 32, "1000.0", "") + "],"
                        + "'cfm_feebill':[" + fee(81, 31, "1210.0") + "," + fee(82, 32, "1040.0") + "," + fee(83, 33, "500.0") + "]");
        ReportPage p = search(JAN, "orgname");
        // 12-01..03-31 is 121 days, 01-01..01-31 is 31: 1210 x 31 / 121 = 310; interest 1000 x 30 x 0.0001 = 3 a bill;
        // 33's term ended 12-20, so its fee adds nothing
        amounts(row(p, "orgname", "Head office"), 2000, 6, 310, 316);
        // cleared 01-21: 12-01..01-21 is 52 days (not 366 to expiry), 21 of them in the period: 1040 x 21 / 52 = 420;
        // interest 1000 x 20 x 0.0001
        amounts(row(p, "orgname", "North branch"), 1000 * 20 / 30.0, 2, 420, 422);
    }

    /** A bill with nothing owed and its last repayment on or before the start is left out, even with no repayment bills. */
    @Test
    public void billsFullyRepaidBeforeTheStartAreLeftOut() {
        // 41 was repaid by the start day outside the store (no repayment bill, like sample 1006): it would count 1000
        store(loan(41, 1, 1, "loan", "bank", 11, "Bank A", "1000.0", "2025-06-01", "2027-01-01",
                        ",'notrepayamount':0.0,'lastrepaydate':'2026-01-01'")
                        + "," + loan(42, 2, 1, "loan", "bank", 11, "Bank A", "1000.0", "2025-06-01", "2027-01-01",
                        ",'notrepayamount':0.0,'lastrepaydate':'2026-01-02'"),
                "'cfm_repaymentbill':[" + repay(99, "loan", false, "2026-01-02", 42, "1000.0", "") + "]");
        ReportPage p = search(JAN, "orgname");
        assertEquals(Arrays.asList("North branch", "合计"), column(p, "orgname"));
        num(1000 / 30.0, row(p, "orgname", "North branch").get("daybalance")); // repaid after one day: B = 1000 x 1
    }

    /**
     * Creditor tree on types whose names sort otherwise (custom < finorg < settlecenter): finance orgs and the
     * settlement centre under their org-type parents, subtotals in type order bank, finorg, settlecenter, innerunit,
     * custom, other, grand total last.
     */
    @Test
    public void creditorTreeKeepsTypeOrderAndOrgTypeParents() {
        store(loan(51, 1, 1, "loan", "custom", 90, "Customer X", "500.0", "2025-12-01", "2027-01-01", "")
                        + "," + loan(52, 1, 1, "loan", "finorg", 15, "Group Finance", "200.0", "2025-12-01", "2027-01-01", "")
                        + "," + loan(53, 1, 1, "loan", "finorg", 17, "Partner Finance", "300.0", "2025-12-01", "2027-01-01", "")
                        + "," + loan(54, 1, 1, "loan", "settlecenter", 19, "Settle Centre", "400.0", "2025-12-01", "2027-01-01", ""),
                "'bd_finorginfo':[{'id':15,'name':'Group Finance','finorgtype':{'id':22,'type':'1','name':'Finance company'}},"
                        + "{'id':17,'name':'Partner Finance','finorgtype':{'id':22,'type':'1','name':'Finance company'}},"
                        + "{'id':19,'name':'Settle Centre','finorgtype':{'id':25,'type':'5','name':'Settlement centre'}}]");
        ReportPage p = search(JAN, "textcreditor");
        assertEquals(Arrays.asList("Group Finance", "Partner Finance", "Finance company", "非银行小计",
                "Settle Centre", "Settlement centre", "结算中心小计", "Customer X", "客商小计", "合计"), column(p, "textcreditor"));
        Row parent = row(p, "textcreditor", "Finance company");
        num(200 + 300, parent.get("daybalance"));
        num(22, parent.get("rowid"));
        num(22, row(p, "textcreditor", "Partner Finance").get("pid"));
        num(25, row(p, "textcreditor", "Settle Centre").get("pid"));
        num(500, row(p, "textcreditor", "非银行小计").get("daybalance"));
        num(400, row(p, "textcreditor", "结算中心小计").get("daybalance"));
        num(500, row(p, "textcreditor", "客商小计").get("daybalance"));
        num(1400, row(p, "textcreditor", "合计").get("daybalance"));
    }

    /**
     * Tile mode regroups after conversion at the cutoff rate: one org's CNY and USD rows become one row; non-tile
     * keeps one row per currency.
     */
    @Test
    public void tileRegroupsConvertedAmountsAcrossCurrencies() {
        store(loan(61, 1, 1, "loan", "bank", 11, "Bank A", "100000.0", "2025-12-01", "2027-01-01", "")
                        + "," + loan(62, 1, 2, "loan", "bank", 11, "Bank A", "10000.0", "2025-12-01", "2027-01-01", ""),
                "'bd_exrate':[" + rate(1, "6.5", "2025-12-01") + "," + rate(2, "7.0", "2026-01-15") + ","
                        + rate(3, "7.5", "2026-02-01") + "]");
        // USD -> CNY at 01-31 is 7.0: 100000 + 10000 x 7 = 170000; interest 300 + 30 x 7 = 510
        Row tile = row(search(JAN, "orgname"), "orgname", "Head office");
        amounts(tile, 170000, 510, 0, 510);
        num(510e3 / (170000 * 30.0), tile.get("averate"));
        ReportPage tree = search(JAN, "orgname", "filter_showttype=tree");
        assertEquals(Arrays.asList("Head office", "Head office", "合计"), column(tree, "orgname"));
        assertEquals(Arrays.asList(100000d, 70000d, 170000d), numbers(tree, "daybalance"));
    }

    // ---------------------------------------------------------------- host driving and store building

    private static void sample() {
        DataStore.load(Paths.get("stubs/data/sample.json"));
    }

    /** Opens the form as the host does, sets the filters (start 2026-01-01, CNY, table 1, tile) and searches. */
    private static ReportPage search(String cutoff, String statdim, String... more) {
        ReportPage page = new ReportPage("mon_fincostcal", null, new HashMap<>());
        page.open();
        List<String> values = new ArrayList<>(Arrays.asList("filter_startdate=2026-01-01", "filter_cutoffdate=" + cutoff,
                "filter_statcurrency=1", "exratetable=1", "filter_statdim=" + statdim));
        values.addAll(Arrays.asList(more));
        for (String v : values) page.getModel().setValue(v.substring(0, v.indexOf('=')), v.substring(v.indexOf('=') + 1), false);
        page.search();
        return page;
    }

    private static FinCostCalQingAnlsDataPlugin openQing(ReportPage page) {
        FormShowParameter sp = new FormShowParameter();
        sp.setPageId("qing");
        sp.setParentFormId("mon_fincostcal");
        sp.setParentPageId(page.getPageId());
        FinCostCalQingAnlsDataPlugin qing = new FinCostCalQingAnlsDataPlugin();
        qing.setView(new FormView(sp));
        return qing;
    }

    /** A tiny store: two orgs, CNY and USD, rate table 1; loan bills plus other entities; ' stands for ". */
    private static void store(String loans, String more) {
        String json = "{'context':{'user':1,'org':1},"
                + "'bos_org':[{'id':1,'name':'Head office'},{'id':2,'name':'North branch'}],"
                + "'bd_currency':[{'id':1,'name':'CNY'},{'id':2,'name':'USD'}],'bd_exratetable':[{'id':1,'name':'Daily'}],"
                + (loans.startsWith("'cfm_loanbill") ? loans : "'cfm_loanbill':[" + loans + "]") + "," + more + "}";
        DataStore.loadJson(json.replace('\'', '"'));
    }

    /** An audited, confirmed bill at 3.6 %, owing its whole draw unless extra overrides notrepayamount. */
    private static String loan(long id, long org, long cur, String type, String ctype, long creditor, String text,
                               String draw, String bizdate, String expire, String extra) {
        return bill(id, org, cur, type, ctype, creditor, text, draw, bizdate, expire,
                (extra.contains("notrepayamount") ? "" : ",'notrepayamount':" + draw) + extra);
    }

    private static String bill(long id, long org, long cur, String type, String ctype, long creditor, String text,
                               String draw, String bizdate, String expire, String extra) {
        return "{'id':" + id + ",'billno':'B" + id + "','org':{'id':" + org + ",'name':'"
                + (org == 1 ? "Head office" : "North branch") + "'},'currency':{'id':" + cur + ",'name':'"
                + (cur == 1 ? "CNY" : "USD") + "'},'loantype':'" + type + "','creditortype':'" + ctype + "'"
                + (creditor > 0 ? ",'creditor':" + creditor : "") + ",'textcreditor':'" + text
                + "','lendernature':'outgroup','drawamount':" + draw + ",'startloanrate':3.6,'bizdate':'" + bizdate
                + "','expiredate':'" + expire + "','billstatus':'C','confirmstatus':'yetconfirm'" + extra + "}";
    }

    private static String repay(long id, String type, boolean buyback, String date, long bill, String amount, String entry) {
        return "{'id':" + id + ",'loantype':'" + type + "','isbuyback':" + buyback + ",'bizdate':'" + date
                + "','org':{'id':1},'billstatus':'C','confirmstatus':'yetconfirm','loans':[{'id':" + id + "1,'e_loanbill':" + bill
                + ",'e_repayamount':" + amount + entry + "}],'slentryentity':[]}";
    }

    private static String fee(long id, long bill, String amount) {
        return "{'id':" + id + ",'feesource':'linkgen','billstatus':'C','entry':[{'id':" + id + "1,'srcbillid':" + bill
                + ",'feedetailamt':" + amount + ",'excrate':1.0}]}";
    }

    private static String rate(long id, String value, String from) {
        return "{'id':" + id + ",'exratetable':{'id':1},'orgcur':{'id':2},'cur':{'id':1},'excval':" + value
                + ",'effectdate':'" + from + "'}";
    }

    // ---------------------------------------------------------------- reading results

    private static List<Row> rows(ReportPage page) {
        return page.getResult().getList(0, page.getResult().getRowCount());
    }

    private static List<String> column(ReportPage page, String field) {
        List<String> out = new ArrayList<>();
        for (Row r : rows(page)) out.add(r.get(field) == null ? null : String.valueOf(r.get(field)));
        return out;
    }

    private static List<Double> numbers(ReportPage page, String field) {
        List<Double> out = new ArrayList<>();
        for (Row r : rows(page)) out.add(num(r.get(field)));
        return out;
    }

    /** The first row whose field shows the value (numbers compared by value). */
    private static Row row(ReportPage page, String field, String value) {
        for (Row r : rows(page)) {
            Object v = r.get(field);
            if (v != null && (value.equals(String.valueOf(v))
                    || v instanceof Number && value.matches("-?\\d+") && num(v) == Double.parseDouble(value))) return r;
        }
        throw new AssertionError("no row with " + field + " = " + value + " in " + column(page, field));
    }

    private static List<String> hidden(ReportPage page) {
        List<String> out = new ArrayList<>();
        for (ReportColumn c : page.getColumns()) if (c.isHide()) out.add(c.getFieldKey());
        for (String c : out) assertTrue(c + " is not a dimension column", DIMS.contains(c));
        return out;
    }

    private static List<String> qingColumns(FinCostCalQingAnlsDataPlugin qing) {
        List<String> out = new ArrayList<>();
        for (Object[] c : qing.getMeta("qing")) out.add((String) c[0]);
        return out;
    }

    private static void amounts(Row r, double daybalance, double totalinstamt, double feeamt, double compamt) {
        num(daybalance, r.get("daybalance"));
        num(totalinstamt, r.get("totalinstamt"));
        num(feeamt, r.get("feeamt"));
        num(compamt, r.get("compamt"));
    }

    private static void cells(Object[] row, double... expected) {
        for (int i = 0; i < expected.length; i++) num(expected[i], row[i + 1]);
    }

    private static double num(Object v) {
        assertNotNull("value", v);
        return new BigDecimal(String.valueOf(v)).doubleValue();
    }

    private static void num(double expected, Object actual) {
        assertEquals(expected, num(actual), 1e-6);
    }
}
