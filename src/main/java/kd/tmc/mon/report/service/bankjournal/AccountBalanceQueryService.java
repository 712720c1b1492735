/*
 * Computes bank account balances for a set of orgs by combining month-start balances in
 * cas_journalbalance with journal entries in cas_bankjournal. Orgs are first grouped by their
 * period type from cas_cashmgtinit. For each group, the latest balance period per org is found.
 * Its month-start balances become rows with zero debit and credit. Journal rows booked from that
 * period's begin date up to the end date become rows with zero month balance. All row sets share
 * one column layout so they can be unioned and summed per key, with endBalance = monthbalance +
 * debit - credit; two public helpers add base-data names to a data set and print one.
 */
package kd.tmc.mon.report.service.bankjournal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.util.io.IOUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 账户余额查询 service
 */
public class AccountBalanceQueryService {

    /**
     * Column aliases shared by every query here; the union and join steps rely on all intermediate
     * data sets using exactly these names.
     */
    public static final String ORG_ID = "orgid";
    public static final String PERIOD_ID = "periodid";
    public static final String ACCOUNT_ID = "accountid";
    public static final String CURRENCY_ID = "currencyid";
    public static final String BANK_ID = "bankid";

    /**
     * Compared as the string "2" with the type field of cas_journalbalance rows, both when finding
     * the latest period and when reading month-start balances.
     */
    private static final Integer TYPE_BANK_JOURNAL = 2;

    /**
     * Balance row columns; monthstart is renamed monthbalance so these rows line up with journal
     * rows that carry monthbalance 0.
     */
    static final String JOURNAL_BALANCE_FIELDS
            = "org.id as " + ORG_ID + ","
            + "accountbank.id as " + ACCOUNT_ID + ","
            + "accountbank.bank.id as " + BANK_ID + ","
            + "currency.id as " + CURRENCY_ID + ","
            + "period.id as " + PERIOD_ID + ","
            + "monthstart as monthbalance";
    /**
     * Journal row columns; bookdate is kept only for date filtering and is removed before the
     * union, leaving the same order as balance rows: org, account, bank, currency, debit, credit,
     * then the added monthbalance.
     */
    static final String JOURNAL_FIELDS = "org.id as " + ORG_ID + ","
            + "accountbank.id as " + ACCOUNT_ID + ","
            + "accountbank.bank.id as " + BANK_ID + ","
            + "currency.id as " + CURRENCY_ID
            + ",debitamount,creditamount,bookdate";

    /**
     * 根据时间范围查询余额（汇总查询）
     *
     * @param param 查询参数
     * @return 月初余额、发生额、期末余额
     */
    public DataSet queryBankJournalBalance(AccountBalanceQueryParam param) {
        // 根据查询参数的组织获取期间类型
        Map<Long, Set<Long>> orgPeriodTypeMap = getOrgPeriodTypeMap(param);

        // 期间<-->期间类型
        Map<Long, List<DynamicObject>> periodTypeMap = getPeriodTypeMap(param, orgPeriodTypeMap);

        // 查询结果集
        DataSet dsBalance = null;
        // Each period type is handled separately because the set of periods, and so the latest
        // balance period, depends on it; results of every type are unioned into dsBalance.
        for (Map.Entry<Long, Set<Long>> entry : orgPeriodTypeMap.entrySet()) {
            Long periodTypeId = entry.getKey();
            Set<Long> orgIds = entry.getValue();

            // 此期间类型下的期间
            List<DynamicObject> periodList = periodTypeMap.get(periodTypeId);

            // 期间ID
            Set<Long> periodIds = periodList != null ? periodList.stream().map(p -> p.getLong("id")).collect(Collectors.toSet()) : null;

            // 获取各组织的余额最大期间
            DataSet dsMaxPeriod = getJournalBalanceMaxPeriod(param, orgIds, periodIds, TYPE_BANK_JOURNAL);

            // 期初
            DataSet dsBeginBalance = getBeginJournalBalance(param, orgIds, dsMaxPeriod.copy());

            // 发生额
            DataSet dsJournalAmount = getJournalAmount(param, orgIds, dsMaxPeriod.copy());

            try {
                if (dsBalance == null) {
                    // The first group's begin rows are copied so the closing in the finally block
                    // does not reach the accumulated result.
                    dsBalance = dsBeginBalance.copy();
                } else {
                    dsBalance = dsBalance.union(dsBeginBalance);
                }
                // dsJournalAmount is null when no journal row matched any org of this group; the
                // month-start rows then stand alone.
                if (dsJournalAmount != null) {
                    dsBalance = dsBalance.union(dsJournalAmount);
                }
            } finally {
                // This group's intermediate sets are closed even if a union fails.
                IOUtils.closeAllQuietly(dsMaxPeriod, dsBeginBalance, dsJournalAmount);
            }
        }
        // Null only when no queried org has a cas_cashmgtinit row. Otherwise each row gets
        // endBalance = monthbalance + debitamount - creditamount, and rows are summed per org,
        // bank and currency with no account split. For example, a begin row 1000/0/0 plus journal
        // rows 0/300/0 and 0/0/100 give monthbalance 1000, debit 300, credit 100 and endBalance
        // 1200.
        if (dsBalance == null) {
            return null;
        }

        // 根据 期初、发生额汇总

        // 根据 期初+借方发生额-贷方发生额 得到期末余额

        return dsBalance.addField("monthbalance + debitamount - creditamount",
                "endBalance")
                .groupBy(new String[]{ORG_ID, BANK_ID, CURRENCY_ID})
                .sum("monthbalance")
                .sum("debitamount")
                .sum("creditamount")
                .sum("endBalance")
                .finish();
    }

    /**
     * @param param 查询参数
     * @return 开始日期和截至日期的期初余额
     */
    public List<DataSet> queryBankJournalBalanceTimeRange(AccountBalanceQueryParam param) {
        // 根据查询参数的组织获取期间类型
        Map<Long, Set<Long>> orgPeriodTypeMap = getOrgPeriodTypeMap(param);

        // 期间<-->期间类型
        Map<Long, List<DynamicObject>> periodTypeMap = getPeriodTypeMap(param, orgPeriodTypeMap);

        // 查询结果集，期初
        DataSet beginBalance = null;

        // 查询结果集， 时间范围内的期末
        DataSet endBalance = null;
        // Same per-period-type loop as queryBankJournalBalance, but each group feeds two results:
        // balances at the begin date and balances at the end date.
        for (Map.Entry<Long, Set<Long>> entry : orgPeriodTypeMap.entrySet()) {
            Long periodTypeId = entry.getKey();
            Set<Long> orgIds = entry.getValue();

            // 此期间类型下的期间
            List<DynamicObject> periodList = periodTypeMap.get(periodTypeId);

            // 期间ID
            Set<Long> periodIds = periodList != null ? periodList.stream().map(p -> p.getLong("id")).collect(Collectors.toSet()) : null;

            // 获取各组织的余额最大期间
            DataSet dsMaxPeriod = getJournalBalanceMaxPeriod(param, orgIds, periodIds, TYPE_BANK_JOURNAL);

            // 期初（从月初余额拿）
            DataSet dsBeginBalance = getBeginJournalBalance(param, orgIds, dsMaxPeriod.copy());


            // 发生额  发生额0为期初
            List<DataSet> dsList = getJournalAmountTimeRange(param, orgIds, dsMaxPeriod.copy());


            // dsBeginBalance is added to both results, so gatherDataSet unions a copy each time;
            // dsList is empty when no journal row matched, leaving only month-start rows in both.
            try {
                // 期初从月初余额拿到
                beginBalance = gatherDataSet(beginBalance, dsBeginBalance, EmptyUtil.isNoEmpty(dsList) ? dsList.get(0) : null);
                // 期末是这在这期初的基础上加上近期发生额
                endBalance = gatherDataSet(endBalance, dsBeginBalance, EmptyUtil.isNoEmpty(dsList) ? dsList.get(1) : null);
            } finally {
                // Element 0 is the begin-date journal set and element 1 the full range set, in the
                // order getJournalAmountTimeRange returns them.
                IOUtils.closeAllQuietly(dsMaxPeriod, dsBeginBalance);
                if (EmptyUtil.isNoEmpty(dsList)) {
                    IOUtils.closeAllQuietly(dsList.get(0), dsList.get(1));
                }
            }
        }
        // Both are null together only when the loop never ran, that is when no org has a period
        // type.
        if (beginBalance == null || endBalance == null) {
            return Collections.emptyList();
        }

        // 根据 期初、发生额汇总

        // 根据 期初+借方发生额-贷方发生额 得到期末余额

        beginBalance = beginBalance.addField("monthbalance + debitamount - creditamount",
                "endBalance")
                .groupBy(new String[]{ORG_ID, BANK_ID, ACCOUNT_ID, CURRENCY_ID})
                .sum("monthbalance")
                .sum("debitamount")
                .sum("creditamount")
                .sum("endBalance")
                .finish();
        // Unlike the summary query, both sets keep the account in the group key, so each row is
        // one account's balance at the begin date or at the end date respectively.
        endBalance = endBalance.addField("monthbalance + debitamount - creditamount",
                "endBalance")
                .groupBy(new String[]{ORG_ID, BANK_ID, ACCOUNT_ID, CURRENCY_ID})
                .sum("monthbalance")
                .sum("debitamount")
                .sum("creditamount")
                .sum("endBalance")
                .finish();
        // Index 0 holds begin-date balances and index 1 end-date balances.
        return Arrays.asList(beginBalance, endBalance);
    }

    /**
     * 聚合数据
     *
     * @param balance 原始数据
     * @param dsBeginBalance
     * @param dsJournalAmount
     * @return
     */
    private DataSet gatherDataSet(DataSet balance, DataSet dsBeginBalance, DataSet dsJournalAmount) {
        // A null balance marks the first period-type group; dsBeginBalance is always copied
        // because the caller adds it to two results and closes it afterwards.
        if (balance == null) {
            balance = dsBeginBalance.copy();
        } else {
            balance = balance.union(dsBeginBalance.copy());
        }
        // A null journal set leaves only the month-start rows.
        if (null != dsJournalAmount) {
            balance = balance.union(dsJournalAmount);
        }
        return balance;
    }

    /**
     * 根据期间类型和截至日期，得到期间类型-期间列表的Map。
     *
     * @param param 查询参数
     * @param orgPeriodTypeMap 期间类型ID-组织ID集合的Map
     * @return 期间类型ID-期间列表的Map
     */
    private Map<Long, List<DynamicObject>> getPeriodTypeMap(AccountBalanceQueryParam param, Map<Long, Set<Long>> orgPeriodTypeMap) {
        // 查询所有期间信息
        QFilter qFilter = new QFilter("periodtype", "in", orgPeriodTypeMap.keySet()).and("begindate", "<=", param.getEndDate());
        // Only periods starting on or before the end date are kept, so later periods never become
        // the latest balance period; a period type with no such period is absent from the map and
        // callers then pass null period ids.
        DynamicObjectCollection periods = QueryServiceHelper.query("bd_period", "id, periodtype, begindate", qFilter.toArray());

        // 期间类型-期间列表的Map
        return periods.stream().collect(Collectors.groupingBy(p -> p.getLong("periodtype")));
    }

    /**
     * 根据查询参数的组织，得到期间类型-组织ID集合的Map。
     *
     * @param param 查询参数
     * @return 期间类型ID-组织ID集合的Map
     */
    private Map<Long, Set<Long>> getOrgPeriodTypeMap(AccountBalanceQueryParam param) {
        // Orgs with no cas_cashmgtinit row are left out of the map and so out of every balance; an
        // org listed under two period types lands in both sets.
        DynamicObjectCollection orgPeriodTypes = QueryServiceHelper.query("cas_cashmgtinit",
                "org, periodtype.id", new QFilter("org", "in", param.getOrgIds()).toArray());
        return orgPeriodTypes.stream().collect(Collectors.groupingBy(p -> p.getLong("periodtype.id"),
                Collectors.mapping(p -> p.getLong("org"), Collectors.<Long, Set<Long>>toCollection(HashSet::new))));
    }


    /**
     * 得到上一期间（截至）最大的期间
     *
     * @param param 查询参数
     * @return 上一期间（截至）最大的期间（日期取期初）
     */
    private DataSet getJournalBalanceMaxPeriod(AccountBalanceQueryParam param,
                                                Set<Long> orgIds,
                                                Set<Long> periodIds,
                                                Integer type) {
        // Balance rows must have a bank account (id above 0) and the given type.
        QFilter filter = new QFilter("org.id", "in", orgIds)
                .and(new QFilter("accountbank.id", ">", 0))
                .and(new QFilter("type", "=", type.toString()));
        // With no period ids the period filter is skipped and any period of these orgs may be the
        // latest.
        if (EmptyUtil.isNoEmpty(periodIds)) {
            filter = filter.and("period.id", "in", periodIds);
        }
        // The cut-off is the begin date when given, else the end date, so the chosen period is one
        // whose begin date is not after that day.
        Date startDate = EmptyUtil.isNoEmpty(param.getBeginDate())
                ? param.getBeginDate() : param.getEndDate();
        if (EmptyUtil.isNoEmpty(startDate)) {
            filter = filter.and("period.begindate", "<=", startDate);
        }

        // Per org, keeps the largest matching period id; this is the latest period only as far as
        // period ids rise with time.
        DataSet dsMaxPeriod = QueryServiceHelper.queryDataSet("getJournalBallanceMaxPeriod",
                "cas_journalbalance",
                "org.id as " + ORG_ID + ",period.id as " + PERIOD_ID,
                filter.toArray(), null)
                .groupBy(new String[]{ORG_ID})
                .max(PERIOD_ID)
                .finish();
        // With no balance rows the empty set goes back unchanged: the begin-balance join then
        // yields nothing, and these orgs' journal rows get no start-date limit.
        if (dsMaxPeriod.isEmpty()) {
            return dsMaxPeriod;
        }
        Set<Long> maxPeriodIds = new HashSet<>(10);
        // A copy is iterated to collect the ids so dsMaxPeriod itself is left for the join below.
        DataSet dsMaxPeriodCopy = dsMaxPeriod.copy();
        for (Row row : dsMaxPeriodCopy) {
            maxPeriodIds.add(row.getLong(PERIOD_ID));
        }
        IOUtils.closeQuietly(dsMaxPeriodCopy);
        // Fetches each latest period's begin date.
        DataSet dsPeriod = QueryServiceHelper.queryDataSet("getJournalBallancePeriod", "bd_period",
                "id, begindate", new QFilter("id", "in", maxPeriodIds).toArray(), null);

        // Result rows hold org, period and that period's begindate; getBeginJournalBalance joins
        // on org and period, and getOriginalJournalDataSet reads begindate.
        return dsMaxPeriod.join(dsPeriod).on(PERIOD_ID, "id")
                .select(new String[]{ORG_ID, PERIOD_ID},
                        new String[]{"begindate"})
                .finish();
    }

    /**
     * 获取最生额的原始数据，根据组织ID和截至日期过滤
     *
     * @param param      查询参数
     * @param orgIds     组织id集合
     * @param dsMaxPeriod 最大月分信息
     * @return 发生额
     */
    private DataSet getOriginalJournalDataSet(AccountBalanceQueryParam param, Set<Long> orgIds,
                                              DataSet dsMaxPeriod) {
        // Journal rows up to the end date are read for all orgs in one query, then split per org
        // below since each org has its own start date.
        QFilter filter = new QFilter("org.id", "in", orgIds)
                .and("bookdate", "<=", param.getEndDate());
        // Account and currency filters apply only when those lists are not empty; empty means all.
        if (EmptyUtil.isNoEmpty(param.getAccountIds())) {
            filter = filter.and(new QFilter("accountbank.id", "in", param.getAccountIds()));
        }
        if (EmptyUtil.isNoEmpty(param.getCurrencyIds())) {
            filter = filter.and(new QFilter("currency.id", "in", param.getCurrencyIds()));
        }
        // 根据查询参数的组织、开始和截至日期（银行存款流水实体，银行存款日记账）过滤得到发生额
        DataSet dsJournal = QueryServiceHelper.queryDataSet("bankJournal",
                "cas_bankjournal",
                JOURNAL_FIELDS,
                filter.toArray(), null);

        DataSet dataSet = null;

        // Maps org id to the begin date of its latest balance period; orgs without one are
        // missing, and their journal rows are then taken from the earliest date up to the end
        // date.
        Map<Long, Date> dateMap = new HashMap<>(10);
        DataSet dsPeriod = dsMaxPeriod.copy();
        for (Row row : dsPeriod) {
            dateMap.put(row.getLong(ORG_ID), row.getDate("begindate"));
        }
        IOUtils.closeQuietly(dsPeriod);

        //每50个dataSet进行一次union
        List<DataSet> dataSets = new ArrayList<>(10);
        // One filtered copy is made per org; an empty result is closed at once and not kept.
        for (Long orgId : orgIds) {
            Date beginDate = dateMap.get(orgId);
            // The org filter is an expression string, e.g. orgid = 100 for org 100.
            String dsFilter = String.format("%s = %d", ORG_ID, orgId);
            if (beginDate != null) {
                // Rows booked on or after the period's begin date count, because the month start
                // balance is the balance before the period's first day. Dates are compared as
                // yyyy-MM-dd text, and this fixed-width form sorts in date order.
                dsFilter += String.format(" and to_char(bookdate,'yyyy-MM-dd') >= '%s'",
                        DateUtils.formatString(beginDate, "yyyy-MM-dd"));
            }
            DataSet dsJournalData = null;
            try {
                dsJournalData = dsJournal.copy();
                DataSet filterData = dsJournalData.filter(dsFilter);
                if (!filterData.isEmpty()) {
                    dataSets.add(filterData);
                } else {
                    IOUtils.closeQuietly(filterData);
                }
                // Whenever 50 non-empty sets are pending they are merged into dataSet and the list
                // is emptied, bounding how many sets are unioned at once. For example, 120 orgs
                // with data are merged at 50 and 100, and the last 20 after the loop.
                if (!dataSets.isEmpty() && dataSets.size() % 50 == 0) {
                    dataSet = unionDataSet(dataSet, dataSets);
                }
            } finally {
                IOUtils.closeQuietly(dsJournalData);
            }
        }
        IOUtils.closeQuietly(dsJournal);

        // dataSet stays null when no org had journal rows, which callers treat as no activity.
        if (!dataSets.isEmpty()) {
            dataSet = unionDataSet(dataSet, dataSets);
        }
        return dataSet;
    }

    /**
     * 获取最生额，根据组织ID和截至日期过滤
     *
     * @param param      查询参数
     * @param orgIds     组织id集合
     * @param dsMaxPeriod 最大月分信息
     * @return 发生额
     */
    private DataSet getJournalAmount(AccountBalanceQueryParam param, Set<Long> orgIds,
                                                   DataSet dsMaxPeriod) {
        // Drops bookdate and adds monthbalance 0 so the rows match the begin-balance columns for
        // the union.
        DataSet dataSet = getOriginalJournalDataSet(param, orgIds, dsMaxPeriod);
        return dataSet != null ? dataSet.removeFields("bookdate")
                .addField("0", "monthbalance") : null;
    }

    /**
     * 根据查询参数的组织、开始和截至日期过滤得到
     *
     * @param param      查询参数
     * @param orgIds     组织id集合
     * @param dsMaxPeriod 最大月分信息
     * @return 发生额 0 起始时间   1 截止时间
     */
    private List<DataSet> getJournalAmountTimeRange(AccountBalanceQueryParam param, Set<Long> orgIds,
                                                    DataSet dsMaxPeriod) {
        // Without journal rows an empty list is returned; the caller checks for it before reading
        // elements 0 and 1.
        DataSet dataSet = getOriginalJournalDataSet(param, orgIds, dsMaxPeriod);
        if (null == dataSet) {
            return Collections.emptyList();
        }
        DataSet beginDateDs = dataSet.copy();
        Date beginDate = param.getBeginDate();
        // With no begin date the begin set is not filtered and holds the same rows as the full
        // range set.
        if (EmptyUtil.isNoEmpty(beginDate)) {
            beginDateDs = beginDateDs.filter(new FilterFunction() {
                @Override
                public boolean test(Row row) {
                    Date bookdate = row.getDate("bookdate");
                    // Keeps rows whose book date is at or before the begin date value and drops
                    // rows with no book date, so entries on the begin date count toward the begin
                    // balance.
                    return EmptyUtil.isNoEmpty(bookdate) && bookdate.compareTo(beginDate) <= 0;
                }
            });
        }

        // Both sets get the same column layout as the month-start rows.
        dataSet = dataSet.removeFields("bookdate").addField("0", "monthbalance");
        // 小于等于开始日期的发生额为开始日期的余额
        beginDateDs = beginDateDs.removeFields("bookdate").addField("0", "monthbalance");
        return Arrays.asList(beginDateDs, dataSet);
    }


    /**
     * Merges pending sets into dataSet, using the first pending set as the base when dataSet is
     * null. The merged inputs are closed and the list cleared so the caller can refill it. When
     * dataSet is null the list must not be empty.
     */
    private DataSet unionDataSet(DataSet dataSet, List<DataSet> dataSets) {
        if (dataSet == null) {
            dataSet = dataSets.get(0);
            dataSets.remove(0);
        }
        if (!dataSets.isEmpty()) {
            dataSet = dataSet.union(dataSets.toArray(new DataSet[0]));
            IOUtils.closeAllQuietly(dataSets);
        }
        dataSets.clear();
        return dataSet;
    }

    /**
     * 根据查询参数的组织、开始和截至日期，从最大期间月初余额，得到期初余额
     *
     * @param param      查询参数
     * @param orgIds     组织id集合
     * @param dsMaxPeriod 期初日期(各组织为上一期间的期初日期-期间日期取期初)
     * @return 期初余额
     */
    private DataSet getBeginJournalBalance(AccountBalanceQueryParam param, Set<Long> orgIds,
                                           DataSet dsMaxPeriod) {
        // Reads month-start balances of the given type, limited to the requested accounts and
        // currencies when those lists are not empty.
        QFilter filter = new QFilter("org.id", "in", orgIds)
                .and(new QFilter("type", "=", TYPE_BANK_JOURNAL.toString()));
        if (EmptyUtil.isNoEmpty(param.getAccountIds())) {
            filter = filter.and(new QFilter("accountbank.id", "in", param.getAccountIds()));
        }
        if (EmptyUtil.isNoEmpty(param.getCurrencyIds())) {
            filter = filter.and(new QFilter("currency.id", "in", param.getCurrencyIds()));
        }
        DataSet dsJournalBalance = QueryServiceHelper.queryDataSet("getBeginJournalBalance",
                "cas_journalbalance",
                JOURNAL_BALANCE_FIELDS,
                filter.toArray(), null);

        // The inner join on org and period keeps only each org's latest period; constant zero
        // debit and credit make these rows add only their month balance to the sums.
        return dsJournalBalance.join(dsMaxPeriod, JoinType.INNER)
                .on(ORG_ID, ORG_ID)
                .on(PERIOD_ID, PERIOD_ID)
                .select(new String[]{ORG_ID, ACCOUNT_ID, BANK_ID, CURRENCY_ID,
                                "0 debitamount",
                                "0 creditamount",
                                "monthbalance"})
                .finish();
    }

    /**
     * 根据数据集中主数据字段的ID添加主字段名称字段
     *
     * @param dsData     数据集
     * @param entityName 主数据实体
     * @param idProp     ID字段名称
     * @param nameProp   根据实体名称字段添加的名称字段名称
     * @return 结果数据集
     */
    public DataSet addBaseDataName(DataSet dsData, String entityName, String idProp, String nameProp) {
        // Uses the entity's name field under the given column name.
        return addBaseDataName(dsData, entityName, idProp, Collections.singletonMap("name", nameProp));
    }

    /**
     * 根据数据集中主数据字段的ID添加主字段名称字段
     *
     * @param dsData     数据集
     * @param entityName 主数据实体
     * @param idProp     ID字段名称
     * @param propMap    根据实体字段添加字段（key：实体字段名称，value：字段新名称）
     * @return 结果数据集
     */
    public DataSet addBaseDataName(DataSet dsData, String entityName, String idProp, Map<String, String> propMap) {
        // Collects the distinct ids from one copy and queries the entity once for them. A second
        // copy is then joined with the result, so dsData itself is not iterated.
        Set<Long> idSet = new HashSet<>(10);
        DataSet dsIdData = dsData.copy();
        DataSet dsJoinData = null;
        try {
            for (Row row : dsIdData) {
                idSet.add(row.getLong(idProp));
            }
            // Each propMap entry becomes "field as alias", e.g. key name with value bankname gives
            // name as bankname.
            String props = propMap.entrySet().stream()
                    .map(p -> p.getKey() + " as " + p.getValue())
                    .collect(Collectors.joining(","));
            DataSet dsBaseData = QueryServiceHelper.queryDataSet(
                    "queryName_" + entityName,
                    entityName, "id," + props,
                    new QFilter("id", "in", idSet).toArray(),
                    null);
            dsJoinData = dsData.copy();
            // Output keeps all columns of dsData followed by the new columns in propMap's
            // iteration order.
            return dsJoinData.join(dsBaseData).on(idProp, "id")
                    .select(dsData.getRowMeta().getFieldNames(), propMap.values().toArray(new String[0]))
                    .finish();
        } finally {
            IOUtils.closeAllQuietly(dsIdData, dsJoinData);
        }
    }

    /**
     * 调试输出数据集
     *
     * @param dataSet 数据集
     * @return 数据
     */
    public static String printDataSet(DataSet dataSet) {
        // Builds a header of field names and one comma-separated line per row; a copy is iterated
        // so the passed set stays usable.
        StringBuilder datas = new StringBuilder();
        String[] fieldNames = dataSet.getRowMeta().getFieldNames();
        datas.append(String.join(",", fieldNames)).append("\n");
        for (Row row : dataSet.copy()) {
            StringBuilder builder = new StringBuilder();
            for (String fieldName : fieldNames) {
                builder.append(",").append(row.get(fieldName));
            }
            // substring(1) drops the comma added before the first value.
            datas.append(builder.substring(1)).append("\n");
        }
        return datas.toString();
    }

}
