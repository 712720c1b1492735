/*
 * Builds cash and bank journal balance DataSets for reports, grouped per organisation, account and
 * currency with monthbalance, debitamount, creditamount and usually endBalance. Opening amounts
 * come from the monthstart field of cas_journalbalance, and movements are summed from
 * cas_bankjournal or cas_cashjournal, then unioned and regrouped so each key's columns add up.
 * Periods are resolved through a chain: the org's cas_cashmgtinit record, its period type, then
 * the bd_period containing the date. The statics accountField and isCash are set by the multi-org
 * getJournalBalance_ByDate and read by the single-org query methods. The list-based methods split
 * org ids into batches of 3000 and union the per-batch results.
 */
package kd.tmc.mon.report.helper;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.mon.report.service.bankjournal.AccountBalanceQueryParam;
import kd.tmc.mon.report.service.bankjournal.AccountBalanceQueryService;

public class AcctBalanceServiceHelper {
	/**
	 * Account column used in every filter, select and grouping of the single-org methods;
	 * "accountbank.id" for bank journals, "accountcash.id" for cash journals.
	 */
	private static String accountField = "accountbank.id";
	/**
	 * Selects the journal table in getRangeJournal and the journal-balance type filter: "1" when
	 * true, "2" when false.
	 */
	private static boolean isCash = false;
	/**
	 * 获取指定日期和掌握科目的余额
	 * @param orgIds
	 * @param acctBankId     允许为空，为空的时候返回所有账号
     * @param currencyId 传null时查询所有币种
	 * @param bizDate         查询日期
	 * @param isCash 是否为现金
	 * @return 数据结构
	 *
	 */
	public static synchronized DataSet getJournalBalance_ByDate(List<Long> orgIds,Set<Long> acctBankId, Long currencyId, Date bizDate,boolean isCash) {
		// These two statics are read by every query method below, so the single-org overload and
		// getBeginDate use whatever the last call here set, or the bank defaults
		// ("accountbank.id", type "2", cas_bankjournal) if this overload never ran. The lock keeps
		// a concurrent call for the other journal from switching them mid-query.
		accountField = isCash ? "accountcash.id": "accountbank.id";
		AcctBalanceServiceHelper.isCash = isCash;
		DataSet ds=null;
		// Each org is queried on its own and the results are unioned; with an empty orgIds the
		// loop never runs and null is returned.
		for (Long orgId : orgIds){
			DataSet tempDs= getJournalBalance_ByDate(orgId,acctBankId, currencyId, bizDate);
			if (ds==null){
				ds=tempDs;
			}else {
				ds=ds.union(tempDs);
			}
		}
		return ds;
	}

	/**
	 * 获取指定日期和掌握科目的余额
	 * @param orgId
	 * @param acctBankId     允许为空，为空的时候返回所有账号
	 * @param currencyId 传null时查询所有币种
	 * @param bizDate      查询日期
	 * @return 数据结构
	 *  org group id    fiexd
	 *  org name        fiexd
	 *  账户id字段       fixed   掌握科目id字段名
	 *  currency.id fixed 币别id字段名
	 *  currency name fixed 币别名字字段名
	 *  monthbalance fiexed
	 *  debitamount fiexed
	 *  creditamoiunt fiexed
	 *  endBalance fiexed
	 */
	public static DataSet getJournalBalance_ByDate(Long orgId,Set<Long> acctBankId, Long currencyId,
			Date bizDate) {
		// The opening balance at the start of bizDate is combined with that day's movements.
		// Opening rows carry zero debit and credit, and journal rows carry zero monthbalance, so
		// after the union each key's sums merge. Example: opening 100, day debit 30, credit 10
		// gives endBalance 100 + 30 - 10 = 120.
		DataSet beginBalanceDs= getDayBeginBalance(orgId,acctBankId,currencyId,bizDate);
//		期间发生额：期间小于bizDate+1
		DataSet ds = getRangeJournal(orgId, acctBankId, currencyId, bizDate, DateUtils.getNextDay(bizDate, 1));
		// The union happens only when opening rows exist; if both sets are empty, the empty
		// journal set is returned.
		if (!beginBalanceDs.isEmpty()){
			if (ds.isEmpty()){
				ds=beginBalanceDs;
			}else {
				ds=ds.union(beginBalanceDs);
			}
		}
		// endBalance is computed per row before grouping and then summed, which gives the same
		// total as computing it from the grouped sums.
		ds = ds.addField(
						/*期初*/ "monthbalance + debitamount - creditamount",
						"endBalance")
						.groupBy(new String[] {"org.id", "org.name" , accountField , "currency.id", "currency"})
						.sum("monthbalance").sum("debitamount").sum("creditamount").sum("endBalance").finish();
		return ds;
 	}
	
	/**
	 * 根据期间类型、期间年、期间号获取期间
	 *
	 * @param periodtypeId
	 * @param periodyear
	 * @param periodnumber 期间号
	 */
	public static DynamicObject getPeriodByYearAndNumber(long periodtypeId, int periodyear, int periodnumber) {
		// All three filters must match, so at most the single period for that type, year and
		// number is expected.
		QFilter[] filters = new QFilter[] {
				new QFilter("periodyear", "=", periodyear),
				new QFilter("periodnumber", "=", periodnumber),
				new QFilter("periodtype", "=", periodtypeId) };
		return BusinessDataServiceHelper.loadSingleFromCache("bd_period", filters);
	}

	/**
	 * 获取指定日期的期初余额
	 * @param orgId
	 * @param acctBankId 允许为空，为空的时候返回所有账号
	 * @param currencyId 传null时查询所有币种
	 * @param date 查询日期
	 * @return 数据结构
	 *  org group id    fiexd
	 *  org name        fiexd
	 *  账户id字段       fixed   掌握科目id字段名
	 *  currency.id fixed 币别id字段名
	 *  currency name fixed 币别名字字段名
	 *  monthbalance fiexed
	 *  debitamount fiexed
	 *  creditamoiunt fiexed
	 */
	public static DataSet getDayBeginBalance(Long orgId, Set<Long> acctBankId, Long currencyId, Date date) {
		DataSet beginBalanceDs = getPeriodBalance(orgId, acctBankId, currencyId, date);
		// period.id is dropped so this set has the same columns as getRangeJournal's output, as
		// the union below requires.
		beginBalanceDs = beginBalanceDs.removeFields(new String[] {"period.id"});
		//根据机构和日期获得期初日期的期间
		Date newBeginDate = getBeginDate(orgId, date);
		// Sums journal entries from the start of the latest balanced period up to, but not
		// including, date. When getBeginDate returns null, no lower bound is applied.
		DataSet ds = getRangeJournal(orgId, acctBankId, currencyId, newBeginDate,date);

		if (ds.isEmpty()){
			ds=beginBalanceDs;
		}else {
			//逐日期末结余 = 逐日期末结余 + 期初余额
			if(!beginBalanceDs.isEmpty()){
				ds = ds.union(beginBalanceDs);
			}
		}
		// The opening monthstart and the earlier movements are summed per key. The select then
		// folds them into one opening figure. Example: monthstart 500, debits 200, credits 50 give
		// monthbalance 650 with debit and credit reset to 0.
		ds = ds.groupBy(new String[] {"org.id", "org.name", accountField , "currency.id", "currency"}).sum("monthbalance")
				.sum("debitamount").sum("creditamount").finish();

		ds = ds.select(new String[] {"org.id", "org.name" , accountField , "currency.id", "currency",
						"monthbalance+debitamount-creditamount monthbalance",
						"0 debitamount",
						"0 creditamount"
		});
		return ds;
	}

	// 获取指定机构日期月初 = 逐日余额 期初
	private static DataSet getPeriodBalance(Long orgId, Set<Long> acctBankId, Long currencyId, Date date) {
		//根据机构和日期获得期初日期的期间
		DynamicObject period = getPeriodByDate(orgId, date);
		//获得期初
		QFilter filter = new QFilter("org.id", "=", orgId)
				.and(new QFilter(accountField, "!=", 0))
				.and(new QFilter("type", "=", isCash?"1":"2") );

		// With no period found for the date, no period bound is applied and every balance period
		// is considered.
		if (EmptyUtil.isNoEmpty(period)){
			filter = filter.and("period.id", "<=", period.getLong("id"));
		}
		// A null set skips the account restriction; a set restricts rows to those account ids.
		if(acctBankId != null){
			filter = filter.and(new QFilter(accountField, "in", acctBankId));
		}
		if (currencyId != null){
			filter = filter.and(new QFilter("currency.id", "=", currencyId));
		}

		// Both queries use the same filter. The first returns the amounts; the second is reduced
		// to the latest period per key below.
		DataSet journalBalDs = QueryServiceHelper.queryDataSet("journalBallance", "cas_journalbalance",
				"org.id,org.name," + accountField + ",currency.id,currency.name currency,period.id,monthstart as monthbalance", new QFilter[] { filter }, null);
		DataSet currentPeriodDs = QueryServiceHelper.queryDataSet("currentPeriodBal", "cas_journalbalance",
				"org.id," + accountField + ",currency.id,currency.name currency,period.id", new QFilter[] { filter }, null);
		// For each org, account and currency, keeps the highest period id at or before the date's
		// period.
		currentPeriodDs = currentPeriodDs.groupBy(new String[] {"org.id" , accountField, "currency.id", "currency"})
				.max("period.id").finish();
		// The inner join on period.id keeps only the rows from each key's latest period. Example:
		// balances in periods 3 and 5 with the date in period 6 give only period 5's monthstart as
		// monthbalance.
		return journalBalDs.join(currentPeriodDs, JoinType.INNER)
					.on("org.id", "org.id").on(accountField,accountField).on("currency.id", "currency.id").on("period.id", "period.id")
					.select(
						new String[]{"org.id", "org.name" , accountField , "currency.id", "currency", "period.id",
								"monthbalance",
								"0 debitamount",
								"0 creditamount"
							}
					).finish();
	}
	
    /**
     * Movements are taken from a half-open date window: bookdate >= beginDate (when given) and
     * bookdate < endDate.
     */
    public static DataSet getRangeJournal(Long orgId , Set<Long> acctBankId, Long currencyId,Date beginDate , Date endDate){
        QFilter filter = new QFilter("org.id", "=", orgId)
        .and("bookdate", "<", endDate);
        if (beginDate != null){
        	filter.and("bookdate", ">=" ,beginDate);
        }
        if(acctBankId != null){
    		filter = filter.and(new QFilter(accountField, "in", acctBankId));
    	}
        if (currencyId != null){
            filter = filter.and(new QFilter("currency.id", "=", currencyId));
        }
    	// The constant 0 monthbalance column gives the result the same shape as the balance sets
    	// it is unioned with.
    	DataSet ds = QueryServiceHelper.queryDataSet("bankJournal",
        		isCash ? "cas_cashjournal" : "cas_bankjournal",
        				"org.id,org.name," + accountField + ",currency.id,currency.name currency,0 monthbalance,debitamount,creditamount",
        				filter.toArray(), null);
    	ds=ds.groupBy(new String[]{"org.id","org.name",accountField,"currency.id","currency"})
    			.sum("monthbalance").sum("debitamount").sum("creditamount")
    			.finish();
    	return ds;
    }


	/**
	 * 根据日期推算期初所在期间的开始日期
	 * @param orgId
	 * @param date
	 */
	public static Date getBeginDate(Long orgId, Date date) {
		// Uses the same balance filter as getPeriodBalance, so the returned date is the start of
		// the period whose monthstart getPeriodBalance used.
		DynamicObject period = getPeriodByDate(orgId, date);
		QFilter filter = new QFilter("org.id", "=", orgId)
				.and(new QFilter(accountField, "!=", 0))
				.and(new QFilter("type", "=", isCash?"1":"2") );
		if (EmptyUtil.isNoEmpty(period)){
			filter = filter.and("period.id", "<=", period.getLong("id"));
		}
		// Sorted by period id descending, so element 0 is the latest qualifying period. Null is
		// returned when no balance row matches.
		DynamicObject[] maxPeriod= BusinessDataServiceHelper.load("cas_journalbalance", "period",
				new QFilter[] { filter },"period.ID DESC");
		if (maxPeriod.length >0){
			//获得期间开始日期
			DynamicObject periodDate= BusinessDataServiceHelper.loadSingle(maxPeriod[0].getLong("period.id"),"bd_period","begindate");
			return periodDate.getDate("begindate");
		}else {
			return null;
		}
	}

	/**
	 * 根据日期获得资金期间
	 *
	 * @param orgId
	 * @param date
	 */
	public static DynamicObject getPeriodByDate(long orgId, Date date) {
		// getPeriodTypeId yields 0 when the org has no init record.
		long periodTypeId = getPeriodTypeId(orgId);
		// Selects the period of that type whose begin and end dates both enclose date, inclusive
		// at each end.
		QFilter[] filters = new QFilter[] { new QFilter("begindate", "<=", date),
				new QFilter("enddate", ">=", date), new QFilter("periodtype", "=", periodTypeId) };
		return BusinessDataServiceHelper.loadSingleFromCache("bd_period", filters);
	}

	public static long getPeriodTypeId(long orgId) {
		DynamicObject periodType = getPeriodType(orgId);
		// Null-safe step: a missing period type becomes id 0.
		return periodType == null ? 0 : periodType.getLong("id");
	}

	public static DynamicObject getPeriodType(long orgId) {
		DynamicObject systemStatusCtrol = getSystemStatusCtrol(orgId);
		// Null-safe step: a missing init record gives a null period type.
		return systemStatusCtrol == null ? null : systemStatusCtrol.getDynamicObject("periodtype");
	}

	public static DynamicObject getSystemStatusCtrol(long orgId) {
		QFilter[] filters = new QFilter[] { new QFilter("org", "=", orgId) };
		// Reads the org's cash management init record, which holds its period type.
		return BusinessDataServiceHelper.loadSingleFromCache("cas_cashmgtinit", filters);
	}

	/**
	 * 获取指定日期区间的起始、截止余额
	 * @param orgIds
	 * @param acctBankDs     账户数据
	 * @param currencyId
	 * @param beginDate
	 * @param endDate
	 * @return 起始余额与截止余额数据集，字段为账户数据的字段加上
	 *  debitamount
	 *  creditamount
	 *  endBalance
	 */
	public static List<DataSet> getJournalBalanceByDate(List<Long> orgIds, DataSet acctBankDs, List<Long> currencyId, Date beginDate, Date endDate) {
		//按3000个机构分批查询
		List<List<Long>> orgIdPart = Lists.partition(orgIds,3000);
		// Both remain null when orgIds is empty, so the returned list then holds two nulls.
		DataSet beginBalanceDs = null;
		DataSet endBalanceDs = null;
		for (List<Long> orgIdList : orgIdPart) {
			List<DataSet> dsList = getBankJournalByDate(orgIdList, acctBankDs, currencyId, beginDate, endDate);
			// Element 0 of each batch result is the begin set and element 1 is the end set; they
			// are unioned batch by batch.
			beginBalanceDs = beginBalanceDs == null ? dsList.get(0) : beginBalanceDs.union(dsList.get(0));
			endBalanceDs = endBalanceDs == null ? dsList.get(1) : endBalanceDs.union(dsList.get(1));
		}
		return Arrays.asList(beginBalanceDs, endBalanceDs);
	}

	public static List<DataSet> getJournalBalanceTimeRange(List<Long> orgIds, DataSet acctBankDs, List<Long> currencyId, Date beginDate, Date endDate) {

		// Takes the AccountBalanceQueryService route instead of the in-class journal and
		// opening-balance joins.
		return getBankJournalTimeRange(orgIds, acctBankDs,currencyId, beginDate, endDate);
	}

	/**
	 * 获取指定机构、银行账户信息   -日期余额
	 * @param orgIds
	 * @param acctBankId	允许为空，为空的时候返回所有账号
	 * @param currencyId 传null时查询所有币种
	 * @param bizDate	查询日期
	 * @return 数据结构
	 *  org group id	 fiexd
	 *  org name        fiexd
	 *  accountbank.id  fixed   银行账户id字段名
	 *  currency.id     fixed 币别id字段名
	 *  currency name   fixed 币别名字字段名
	 *  monthbalance    fiexed
	 *  debitamount     fiexed
	 *  creditamoiunt   fiexed
	 *  endBalance      fiexed
	 */
	public static DataSet getJournalBalanceByDate(List<Long> orgIds, Set<Long> acctBankId, List<Long> currencyId, Date bizDate) {
		//按3000个机构分批查询
		List<List<Long>> orgIdPart = Lists.partition(orgIds,3000);
		DataSet balanceDs = null;
		for (List<Long> orgIdList : orgIdPart) {
			// No lower date bound is given, so all bank journal entries up to bizDate inclusive
			// are summed. monthbalance is a constant 0 in the query, so endBalance equals debits
			// minus credits. This always reads cas_bankjournal and accountbank.id regardless of
			// isCash.
			DataSet ds = getBankJournalSumDataSet(orgIdList, acctBankId, currencyId, null, bizDate)
					.addField(
							"monthbalance + debitamount - creditamount",
							"endBalance"
					);
			balanceDs = balanceDs == null ? ds : balanceDs.union(ds);
		}
		return balanceDs;
	}

	/**
	 * 获取指定日期区间的起始、截止余额
	 * @param orgIds
	 * @param acctBankDs     账户数据
	 * @param currencyId
	 * @param beginDate
	 * @param endDate
	 * @return 起始余额与截止余额数据集，字段为账户数据的字段加上
	 *  debitamount
	 *  creditamount
	 *  endBalance
	 */
	private static List<DataSet> getBankJournalByDate(List<Long> orgIds, DataSet acctBankDs, List<Long> currencyId, Date beginDate, Date endDate) {
		Set<Long> acctBankId = getAccountBankIds(acctBankDs);
		// One query up to endDate inclusive feeds both results; the begin set is filtered from a
		// copy of it.
		DataSet endDataSet = getBankJournalDataSet(orgIds, acctBankId, currencyId, null, endDate);
		// Comparing yyyyMMdd forms keeps entries booked on or before beginDate's day, ignoring
		// time of day.
		DataSet beginDataSet = endDataSet.copy().filter("to_char(bookdate, 'yyyyMMdd')<=" + DateUtils.formatString(beginDate, "yyyyMMdd"));
		// Each grouping joins onto its own copy of acctBankDs, so the account list drives both
		// results.
		beginDataSet = groupByBankJournalDataSet(beginDataSet,acctBankDs.copy());
		endDataSet = groupByBankJournalDataSet(endDataSet,acctBankDs.copy());

		DataSet balanceDataSet = getJournalBalance(orgIds, acctBankId, currencyId);
		// Opening balances are summed per org, period, account and currency before matching them
		// to each org's start period.
		balanceDataSet = balanceDataSet.groupBy(new String[]{"org", "period", "accountbank", "currency"}).sum("monthstart").finish();
//		获取各个机构对应的启用期间，只有存在对应机构的期初数据才会有启用期间
		DataSet startPeriodDataSet = getStartPeriod(orgIds).filter("standardcurrency > 0");
		// A left join on org and start period takes each org's monthstart for its start period. An
		// org with no balance row in that period keeps one row with monthstart 0.
		DataSet initBalanceDataSet = startPeriodDataSet.copy()
				.leftJoin(balanceDataSet.copy())
				.on("org","org").on("startperiod","period")
				.select(new String[]{"org"}, new String[]{"currency","accountbank", "period", "monthstart"}).finish()
				.updateField("monthstart","case when monthstart = null then 0 else monthstart end");

		// Adds the start-period opening amount to each endBalance. Example: debits 300, credits
		// 100 and monthstart 1000 give endBalance 1200.
		beginDataSet = getDataSet(beginDataSet, initBalanceDataSet.copy());
		endDataSet = getDataSet(endDataSet, initBalanceDataSet);
		return Arrays.asList(beginDataSet,endDataSet);
	}

	private static List<DataSet> getBankJournalTimeRange(List<Long> orgIds, DataSet acctBankDs, List<Long> currencyId,
														Date beginDate, Date endDate){

		Set<Long> acctBankId = getAccountBankIds(acctBankDs);
		AccountBalanceQueryService queryService = new AccountBalanceQueryService();
		AccountBalanceQueryParam param = new AccountBalanceQueryParam();
		param.setOrgIds(orgIds)
				.setAccountIds(new ArrayList<>(acctBankId))
				.setCurrencyIds(currencyId)
				.setBeginDate(beginDate)
				.setEndDate(endDate);
		// The service returns the begin set at index 0 and the end set at index 1.
		List<DataSet> dataSetList = queryService.queryBankJournalBalanceTimeRange(param);
		// An empty result is passed back unchanged, without name lookups.
		if(EmptyUtil.isEmpty(dataSetList)){
			return dataSetList;
		}

		DataSet beginDs = dataSetList.get(0);
		DataSet endDs = dataSetList.get(1);
		// Organisation and currency names are attached by id before renaming the columns to the
		// accountbank.id, org.id and currency.id layout used elsewhere in this class.
		beginDs = queryService.addBaseDataName(beginDs,"bos_org","orgid","org.name");
		endDs = queryService.addBaseDataName(endDs,"bos_org","orgid","org.name");
		beginDs = queryService.addBaseDataName(beginDs,"bd_currency","currencyid","currency");
		endDs = queryService.addBaseDataName(endDs,"bd_currency","currencyid","currency");

		beginDs = beginDs.select("accountid as accountbank.id,orgid as org.id, org.name," +
				"currencyid as currency.id, currency, debitamount,creditamount,endBalance");
		endDs = endDs.select("accountid as accountbank.id,orgid as org.id, org.name," +
				"currencyid as currency.id, currency, debitamount,creditamount,endBalance");

		return Arrays.asList(beginDs, endDs);
	}

	private static DataSet getDataSet(DataSet dataSet, DataSet initBalanceDataSet) {
		// The left join keeps every row of dataSet. A missing opening amount becomes 0 before it
		// is added to endBalance, and the helper column is then removed.
		return dataSet.leftJoin(initBalanceDataSet)
				.on("org.id","org").on("currency.id","currency").on("accountbank.id","accountbank")
				.select(dataSet.getRowMeta().getFieldNames(), new String[]{"monthstart"}).finish()
				.updateField("monthstart","case when monthstart = null then 0 else monthstart end")
				.updateField("endBalance", "endBalance + monthstart")
				.removeFields(new String[] {"monthstart"});
	}

	private static DataSet groupByBankJournalDataSet(DataSet dataSet, DataSet acctBankDs) {
		// bookdate is dropped so entries on different days collapse into one row per org, account
		// and currency.
		dataSet = dataSet.removeFields(new String[] {"bookdate"})
				.groupBy(new String[]{"org.id", "accountbank.id", "currency.id"})
				.sum("debitamount").sum("creditamount").finish();

		// This endBalance is movements only; any opening amount is added later in getDataSet.
		dataSet = dataSet.addField(
				"debitamount - creditamount",
				"endBalance"
		);

		return getAcctBankJoinJournalDataSet(dataSet,acctBankDs);
	}

	private static DataSet getAcctBankJoinJournalDataSet(DataSet dataSet, DataSet acctBankDs) {

		// acctBankDs drives the join, so every listed account appears even without movements, with
		// null amounts replaced by 0. acctBankDs must contain org.id, currency.id and
		// accountbank.id.
		return acctBankDs
				.leftJoin(dataSet).on("org.id", "org.id").on("currency.id", "currency.id").on("accountbank.id", "accountbank.id")
				.select(acctBankDs.getRowMeta().getFieldNames(),
						new String[] {"debitamount", "creditamount","endBalance"}).finish()
				.updateField("debitamount","case when debitamount = null then 0 else debitamount end")
				.updateField("creditamount","case when creditamount = null then 0 else creditamount end")
				.updateField("endBalance","case when endBalance = null then 0 else endBalance end");
	}

	private static DataSet getJournalBalance(List<Long> orgIds, Set<Long> acctBankId, List<Long> currencyId) {
		QFilter filter = new QFilter("org", "in", orgIds);
		//银行账户
		if (!EmptyUtil.isEmpty(acctBankId)){
			// An empty or null account set applies no account restriction.
			filter = filter.and("accountbank", "in", acctBankId);
		}
		if (!EmptyUtil.isEmpty(currencyId)){
			filter = filter.and("currency", "in", currencyId);
		}else {
			// Without a currency list, only rows with a currency id above 0 are read.
			filter = filter.and("currency", ">", 0L);
		}
		return QueryServiceHelper.queryDataSet("getJounalInitBalance", "cas_journalbalance",
				"id, org, accountbank, currency, period, monthstart",
				filter.toArray(), null);
	}

	private static DataSet getStartPeriod(List<Long> orgIds) {
		QFilter filter = new QFilter("org", "in", orgIds);
		// Returns each org's start period and standard currency id, which getBankJournalByDate
		// filters and joins on.
		return QueryServiceHelper.queryDataSet("getStartPeriod", "cas_cashmgtinit",
				"id, org, startperiod, standardcurrency.id standardcurrency",
				filter.toArray(), null);
	}

	private static DataSet getBankJournalDataSet(List<Long> orgIds, Set<Long> acctBankId, List<Long> currencyId,
												 Date beginDate, Date endDate) {
		QFilter filter = new QFilter("org.id", "in", orgIds);
		// Unlike getRangeJournal, endDate is inclusive here.
		filter = filter.and("bookdate", "<=", endDate);
		if (beginDate != null){
			filter.and("bookdate", ">=" ,beginDate);
		}
		//银行账户
		if (!EmptyUtil.isEmpty(acctBankId)){
			filter = filter.and("accountbank.id", "in", acctBankId);
		}
		if (!EmptyUtil.isEmpty(currencyId)){
			filter = filter.and("currency.id", "in", currencyId);
		}else {
			// Without a currency list, rows with a currency id of 0 or less are excluded.
			filter = filter.and("currency.id", ">", 0L);
		}
		return QueryServiceHelper.queryDataSet("getOrgBankJournal",
				"cas_bankjournal",
				"org.id, org.name, accountbank.id, currency.id, currency.name currency, 0 monthbalance, bookdate, debitamount, creditamount",
				filter.toArray(), null);
	}

	/**
	 * 根据选择机构合计银行日记账数据
	 *
	 * @param orgIds
	 * @param acctBankId
	 * @param currencyId
	 * @param beginDate
	 * @param endDate
	 */
	private static DataSet getBankJournalSumDataSet(List<Long> orgIds, Set<Long> acctBankId, List<Long> currencyId,
													Date beginDate, Date endDate) {
		// Sums all selected entries per org, account and currency; monthbalance sums to 0 because
		// the query sets it as a constant.
		return getBankJournalDataSet(orgIds,
				acctBankId,currencyId, beginDate, endDate)
				.removeFields(new String[] {"bookdate"})
				.groupBy(new String[]{"org.id", "org.name" , "accountbank.id", "currency.id", "currency"})
				.sum("monthbalance").sum("debitamount").sum("creditamount").finish();
	}

	/**
	 * 获取账户id集合
	 * @param acctBankDs
	 */
	private static Set<Long> getAccountBankIds(DataSet acctBankDs) {
		// Iterating a copy leaves acctBankDs available for the joins that follow; the set
		// collapses duplicate account ids.
		Set<Long> ids = new HashSet<>(10);

		for (Row row: acctBankDs.copy()) {
			ids.add(row.getLong("accountbank.id"));
		}
		return ids;
	}
}
