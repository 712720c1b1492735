package kd.tmc.mon.report;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.DataStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.mon.report.helper.AcctBalanceServiceHelper;
import kd.tmc.mon.report.service.bankjournal.AccountBalanceQueryParam;
import kd.tmc.mon.report.service.bankjournal.AccountBalanceQueryService;

/**
 * The account balance library: AcctBalanceServiceHelper and
 * AccountBalanceQueryService over a store. Rows are compared as "a|b|c" strings, sorted, numbers by value.
 */
public class AcctBalanceTest {
    private static final List<Long> ORGS = Arrays.asList(1L, 2L, 3L);
    private static final String BALANCE = "org.id|org.name|accountbank.id|currency|monthbalance|debitamount|creditamount|endBalance";
    private static final String RANGE = "accountbank.id|debitamount|creditamount|endBalance";

    /**
     * Orgs 1 and 2, calendar periods 1..3 = 2026-01..03, start period 1. Account 11 (org 1, bank 91): opening 100 in
     * period 1 and 1000 in period 2 (deliberately not 100 + January's 50, so the period used shows); journals 01-10
     * +50, 02-10 +30, 03-05 -20, 03-31 +7, 04-02 +999. Account 12 (org 2, bank 92): opening 10 in period 1, journal
     * 01-31 +5.
     */
    private static final String TINY = ("{'context':{'user':1,'org':1},'bos_org':[{'id':1,'name':'O1'},{'id':2,'name':'O2'}],"
            + "'bd_currency':[{'id':1,'name':'CNY'}],'bd_period':[" + period(1, "01", "31") + "," + period(2, "02", "28") + ","
            + period(3, "03", "31") + "],'cas_cashmgtinit':[" + init(1) + "," + init(2) + "],'bd_accountbanks':["
            + "{'id':11,'company':{'id':1,'name':'O1'},'currency':{'id':1,'name':'CNY'},'bank':{'id':91}},"
            + "{'id':12,'company':{'id':2,'name':'O2'},'currency':{'id':1,'name':'CNY'},'bank':{'id':92}}],"
            + "'cas_journalbalance':[" + opening(1, 1, 11, 1, 100) + "," + opening(2, 1, 11, 2, 1000) + ","
            + opening(3, 2, 12, 1, 10) + "],'cas_bankjournal':[" + jr(1, 1, 11, "01-10", 50, 0) + "," + jr(2, 1, 11, "02-10", 30, 0)
            + "," + jr(3, 1, 11, "03-05", 0, 20) + "," + jr(4, 1, 11, "03-31", 7, 0) + "," + jr(5, 1, 11, "04-02", 999, 0) + ","
            + jr(6, 2, 12, "01-31", 5, 0) + "]}").replace('\'', '"');

    @Before
    public void bankMode() {
        // The helper keeps the last getJournalBalance_ByDate call's bank/cash choice in static fields; an empty
        // bank call puts them back to bank for every test.
        AcctBalanceServiceHelper.getJournalBalance_ByDate(Collections.<Long>emptyList(), null, null, new Date(), false);
    }

    // ---------------------------------------------------------------- on the sample store

    @Test
    public void balanceOnADatePerOrgAccountCurrencyAndItsLookUps() {
        DataStore.load(Paths.get("stubs/data/sample.json"));
        // Cash: opening 10,000 (period 2601) - 2,000 (01-15).
        assertEquals(Arrays.asList("1|Head office|201|CNY|8000|0|0|8000"), rows(AcctBalanceServiceHelper.getJournalBalance_ByDate(
                ORGS, null, null, d("2026-02-12"), true), BALANCE.replace("accountbank", "accountcash")));
        // Bank: opening of period 2602 plus the day's journal (7002, credit 100,000 on 02-12); 103 = 20,000 - 5,000 (02-05).
        assertEquals(Arrays.asList(
                "1|Head office|101|CNY|1300000|0|100000|1200000",
                "1|Head office|102|CNY|700000|0|0|700000",
                "2|North branch|103|USD|15000|0|0|15000",
                "2|North branch|105|CNY|100000|0|0|100000",
                "3|South branch|104|CNY|300000|0|0|300000"),
                rows(AcctBalanceServiceHelper.getJournalBalance_ByDate(ORGS, null, null, d("2026-02-12"), false), BALANCE));

        assertEquals(2602L, AcctBalanceServiceHelper.getPeriodByDate(1, d("2026-02-12")).getLong("id"));
        long periodType = AcctBalanceServiceHelper.getPeriodTypeId(1);
        assertEquals(2603L, AcctBalanceServiceHelper.getPeriodByYearAndNumber(periodType, 2026, 3).getLong("id"));
        assertEquals(d("2026-02-01"), AcctBalanceServiceHelper.getBeginDate(1L, d("2026-02-12")));
        // Opening of 02-20 folds period 2602's 1,300,000 and 7002 (-100,000 on 02-12) into one row per account.
        assertEquals(Arrays.asList("101|1200000|0|0", "102|700000|0|0"), rows(AcctBalanceServiceHelper.getDayBeginBalance(
                1L, null, null, d("2026-02-20")), "accountbank.id|monthbalance|debitamount|creditamount"));
        // [01-01, 03-01): 7001 +300,000 and 7002 -100,000 on 101; 7003 +200,000 on 102.
        assertEquals(Arrays.asList("101|300000|100000", "102|200000|0"), rows(AcctBalanceServiceHelper.getRangeJournal(
                1L, null, null, d("2026-01-01"), d("2026-03-01")), "accountbank.id|debitamount|creditamount"));
    }

    @Test
    public void rangeBalancesFromOpeningsAndJournalsAndBalanceAsOfADateForManyOrgs() {
        DataStore.load(Paths.get("stubs/data/sample.json"));
        List<DataSet> range = AcctBalanceServiceHelper.getJournalBalanceByDate(ORGS, accounts(), null, d("2026-01-31"), d("2026-03-31"));
        assertEquals(Arrays.asList("101|300000|0|1300000", "102|200000|0|700000", "103|0|0|20000", "104|0|0|300000",
                "105|0|0|100000"), rows(range.get(0), RANGE));
        // 7007 (04-10) is after the end.
        assertEquals(Arrays.asList("101|300000|100000|1200000", "102|200000|0|700000", "103|0|5000|15000",
                "104|60000|0|360000", "105|40000|0|140000"), rows(range.get(1), RANGE));

        // Journal movements up to and including the date, no opening (monthbalance 0).
        DataSet asOf = AcctBalanceServiceHelper.getJournalBalanceByDate(ORGS, new HashSet<>(Arrays.asList(
                101L, 102L, 103L, 104L, 105L)), null, d("2026-03-31"));
        assertEquals(Arrays.asList(
                "1|Head office|101|CNY|0|300000|100000|200000",
                "1|Head office|102|CNY|0|200000|0|200000",
                "2|North branch|103|USD|0|0|5000|-5000",
                "2|North branch|105|CNY|0|40000|0|40000",
                "3|South branch|104|CNY|0|60000|0|60000"), rows(asOf, BALANCE));
    }

    @Test
    public void queryServiceSummaryAndTimeRangeWithNamesAndPrintDataSet() {
        DataStore.load(Paths.get("stubs/data/sample.json"));
        AccountBalanceQueryParam param = new AccountBalanceQueryParam().setOrgIds(ORGS).setEndDate(d("2026-03-31"));
        // Opening of period 2602 (latest beginning on or before 03-31 with balances) plus journals from 02-01 on.
        assertEquals(Arrays.asList(
                "1|11|1|1300000|0|100000|1200000",
                "1|12|1|700000|0|0|700000",
                "2|13|2|20000|0|5000|15000",
                "2|14|1|100000|40000|0|140000",
                "3|15|1|300000|60000|0|360000"), rows(new AccountBalanceQueryService().queryBankJournalBalance(param),
                "orgid|bankid|currencyid|monthbalance|debitamount|creditamount|endBalance"));

        List<DataSet> range = AcctBalanceServiceHelper.getJournalBalanceTimeRange(ORGS, accounts(), null, d("2026-01-31"), d("2026-03-31"));
        String cols = "accountbank.id|org.id|org.name|currency.id|currency|debitamount|creditamount|endBalance";
        assertEquals(Arrays.asList(
                "101|1|Head office|1|CNY|300000|0|1300000",
                "102|1|Head office|1|CNY|200000|0|700000",
                "103|2|North branch|2|USD|0|0|20000",
                "104|3|South branch|1|CNY|0|0|300000",
                "105|2|North branch|1|CNY|0|0|100000"), rows(range.get(0), cols));
        assertEquals(Arrays.asList(
                "101|1|Head office|1|CNY|300000|100000|1200000",
                "102|1|Head office|1|CNY|200000|0|700000",
                "103|2|North branch|2|USD|0|5000|15000",
                "104|3|South branch|1|CNY|60000|0|360000",
                "105|2|North branch|1|CNY|40000|0|140000"), rows(range.get(1), cols));

        // printDataSet: the header, then one comma-separated line per row, leaving the data set readable.
        String[] lines = AccountBalanceQueryService.printDataSet(range.get(1)).split("\n");
        assertEquals(cols.replace('|', ','), lines[0]);
        assertEquals(6, lines.length);
        List<String> printed = new ArrayList<>();
        for (int i = 1; i < lines.length; i++) printed.add(String.join("|", fmt(Arrays.asList((Object[]) lines[i].split(",")))));
        Collections.sort(printed);
        assertEquals(rows(range.get(1), cols), printed);
    }

    // ---------------------------------------------------------------- rules, on the tiny store

    /**
     * Opening = month start of the latest period with balances not after the date (period 2: 1000, not period 1's
     * 100), plus journals from that period's begin (02-01) to the date: account 11 at 03-31 = 1000 + 30 - 20 + 7 =
     * 1017 (from period 1 it would be 167); account 12 (only period 1) = 10 + 5 = 15. Same figure from the helper
     * and from the query service; the service's range begin 02-15 takes period 2 as well: 1000 + 30 = 1030.
     */
    @Test
    public void openingFromTheLatestPeriodPlusJournalsFromItsBeginDate() {
        DataStore.loadJson(TINY);
        assertEquals(Arrays.asList("11|1010|7|0|1017", "12|15|0|0|15"), rows(AcctBalanceServiceHelper.getJournalBalance_ByDate(
                Arrays.asList(1L, 2L), null, null, d("2026-03-31"), false), "accountbank.id|monthbalance|debitamount|creditamount|endBalance"));
        AccountBalanceQueryService service = new AccountBalanceQueryService();
        AccountBalanceQueryParam param = new AccountBalanceQueryParam().setOrgIds(Arrays.asList(1L, 2L)).setEndDate(d("2026-03-31"));
        String cols = "accountid|monthbalance|debitamount|creditamount|endBalance";
        assertEquals(Arrays.asList("91|1000|37|20|1017", "92|10|5|0|15"), rows(service.queryBankJournalBalance(param),
                "bankid|monthbalance|debitamount|creditamount|endBalance"));
        List<DataSet> range = service.queryBankJournalBalanceTimeRange(param.setBeginDate(d("2026-02-15")));
        assertEquals(Arrays.asList("11|1000|30|0|1030", "12|10|5|0|15"), rows(range.get(0), cols));
        assertEquals(Arrays.asList("11|1000|37|20|1017", "12|10|5|0|15"), rows(range.get(1), cols));
    }

    /** A journal booked on the opening period's first day (02-01 +3 on 11) counts, as in the helper: 1020 and 1033. */
    @Test
    public void journalOnTheOpeningPeriodsFirstDayCountsInTheService() {
        DataStore.loadJson(plus(TINY, "cas_bankjournal", jr(7, 1, 11, "02-01", 3, 0)));
        AccountBalanceQueryService service = new AccountBalanceQueryService();
        AccountBalanceQueryParam param = new AccountBalanceQueryParam().setOrgIds(Arrays.asList(1L)).setEndDate(d("2026-03-31"));
        assertEquals(Arrays.asList("91|1020"), rows(service.queryBankJournalBalance(param), "bankid|endBalance"));
        List<DataSet> range = service.queryBankJournalBalanceTimeRange(param.setBeginDate(d("2026-02-15")));
        assertEquals(Arrays.asList("11|1033"), rows(range.get(0), "accountid|endBalance"));
    }

    /**
     * getJournalBalanceByDate over a range: the start period's opening (cas_cashmgtinit startperiod 1: 100 and 10)
     * plus all journals up to and including each date. Begin 01-31: 11 = 100 + 50; 12 = 10 + 5 (booked on 01-31).
     * End 03-31: 11 = 100 + 50 + 30 - 20 + 7 (03-31 kept, 04-02 not) = 167; 12 = 15.
     */
    @Test
    public void rangeBalancesFromStartPeriodOpeningAndJournalsUpToEachDate() {
        DataStore.loadJson(TINY);
        List<DataSet> range = AcctBalanceServiceHelper.getJournalBalanceByDate(Arrays.asList(1L, 2L), accounts(), null,
                d("2026-01-31"), d("2026-03-31"));
        assertEquals(Arrays.asList("11|50|0|150", "12|5|0|15"), rows(range.get(0), RANGE));
        assertEquals(Arrays.asList("11|87|20|167", "12|5|0|15"), rows(range.get(1), RANGE));
    }

    /** Account 13 has no row in the start period (01-20 +40, 03-02 -15): its opening counts as 0, so 40 and 25. */
    @Test
    public void accountWithoutStartPeriodOpeningStartsFromZero() {
        DataStore.loadJson(plus(plus(TINY, "bd_accountbanks", "{'id':13,'company':{'id':1,'name':'O1'},'currency':{'id':1,'name':'CNY'}}"),
                "cas_bankjournal", jr(7, 1, 13, "01-20", 40, 0), jr(8, 1, 13, "03-02", 0, 15)));
        List<DataSet> range = AcctBalanceServiceHelper.getJournalBalanceByDate(Arrays.asList(1L, 2L), accounts(), null,
                d("2026-01-31"), d("2026-03-31"));
        assertEquals(Arrays.asList("11|50|0|150", "12|5|0|15", "13|40|0|40"), rows(range.get(0), RANGE));
        assertEquals(Arrays.asList("11|87|20|167", "12|5|0|15", "13|40|15|25"), rows(range.get(1), RANGE));
    }

    // ---------------------------------------------------------------- helpers

    /** The accounts as the callers pass them: org.id, org.name, accountbank.id, currency.id, currency. */
    private static DataSet accounts() {
        return QueryServiceHelper.queryDataSet("test", "bd_accountbanks", "company.id org.id, company.name org.name, "
                + "id accountbank.id, currency.id currency.id, currency.name currency", new QFilter[0], null);
    }

    /** The store with rows put first in the given entity's list. */
    private static String plus(String store, String entity, String... rows) {
        return store.replace("\"" + entity + "\":[", "\"" + entity + "\":[" + String.join(",", rows).replace('\'', '"') + ",");
    }

    /** The rows of a data set (read from a copy) as sorted "a|b|c" strings of the given columns. */
    private static List<String> rows(DataSet ds, String columns) {
        List<String> out = new ArrayList<>();
        for (Row row : ds.copy()) {
            List<Object> cells = new ArrayList<>();
            for (String c : columns.split("\\|")) cells.add(row.get(c));
            out.add(String.join("|", fmt(cells)));
        }
        Collections.sort(out);
        return out;
    }

    /** Numbers (or numeric text) by value at 6 decimals, other values as text. */
    private static List<String> fmt(List<Object> cells) {
        List<String> out = new ArrayList<>();
        for (Object v : cells) {
            String s = String.valueOf(v);
            if (v instanceof Number || s.matches("-?\\d+(\\.\\d+)?")) {
                BigDecimal n = new BigDecimal(s).setScale(6, RoundingMode.HALF_UP).stripTrailingZeros();
                s = n.signum() == 0 ? "0" : n.toPlainString();
            }
            out.add(s);
        }
        return out;
    }

    private static Date d(String date) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(date);
        } catch (ParseException e) {
            throw new IllegalArgumentException(date);
        }
    }

    private static String period(int id, String month, String lastDay) {
        return "{'id':" + id + ",'periodtype':{'id':1},'periodyear':2026,'periodnumber':" + id + ",'begindate':'2026-" + month
                + "-01','enddate':'2026-" + month + "-" + lastDay + "'}";
    }

    private static String init(int org) {
        return "{'id':" + org + ",'org':{'id':" + org + "},'periodtype':{'id':1},'standardcurrency':{'id':1},'startperiod':{'id':1}}";
    }

    private static String opening(int id, int org, int account, int period, int amount) {
        return "{'id':" + id + ",'type':'2','org':{'id':" + org + ",'name':'O" + org + "'},'period':{'id':" + period + ",'begindate':'2026-0"
                + period + "-01'},'accountbank':{'id':" + account + ",'bank':{'id':" + (80 + account) + "}},'currency':{'id':1,'name':'CNY'},"
                + "'monthstart':" + amount + ".00}";
    }

    private static String jr(int id, int org, int account, String day, int debit, int credit) {
        return "{'id':" + id + ",'org':{'id':" + org + ",'name':'O" + org + "'},'accountbank':{'id':" + account + ",'bank':{'id':"
                + (80 + account) + "}},'currency':{'id':1,'name':'CNY'},'bookdate':'2026-" + day + "','debitamount':" + debit
                + ".00,'creditamount':" + credit + ".00}";
    }
}
