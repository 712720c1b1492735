/*
 * Builds per-bank figures for a financial-institution report from a parameter map: it turns the
 * map into time, currency and organisation query filters, then queries settlement, credit-limit,
 * loan, acceptance and discount records. Each get*DataSet method joins its records to a bank
 * dataset, by account number with getAcctBankDataSet or by bank id with getAllBankDataSet. It then
 * joins a per-currency rate table from getExchRateDataSet, multiplies each amount by the rate and
 * divides by 10000, and sums per bank and finorgtype, highest first. Every init*QFilter method
 * reuses getTimeQFilter, initCurrencyQFilter and initOrgFilter, so the same paramMap keys drive
 * every query.
 */
package kd.tmc.mon.report.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fbp.common.enums.ReportOrgQueryWayEnum;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.mon.common.enums.StatisCycleEnum;

/**
 * All members are static and the class holds no mutable state; its only fields are the default
 * view id and the logger.
 */
public class FinOrgEvaService {
	
	
	//默认组织视图
	private static final Long DEFAULTORGVIEWID = 8L;
	
	/**
     * 日志
     */
	private static final Log logger = LogFactory.getLog(FinOrgEvaService.class);
	
	/**
	 * 获取日常查询条件统计时间区间
	 */
	public static Map<String, Object> getTimeQFilter(Map<String, Object> paramMap) {
		// The result is a half-open range: every caller filters with field >= startDate and field
		// < endDate, so endDate is the first moment after the period.
		Map<String, Object> timeMap = new HashMap<>(2);
		String filterStaperiod = (String)paramMap.get("filter_staperiod");
		Date startDate = null;
		Date endDate = null;
		Date currDate = DateUtils.getCurrentDate();
		// The period code is compared with each StatisCycleEnum code in turn; a missing or unknown
		// code falls through to the final branch, which covers the current year.
		if(StringUtils.equals(StatisCycleEnum.LASTYEAR.getCode(), filterStaperiod)) {
			//上年
			startDate = DateUtils.getFirstYearDate(DateUtils.getLastYear(currDate, 1)) ;
			// The end is the first day of the current year, which the < test excludes, so the
			// range stops on the last day of the previous year.
			endDate = DateUtils.getFirstDayOfCurYear();
		} else if (StringUtils.equals(StatisCycleEnum.THISYEAR.getCode(), filterStaperiod)) {
			//本年
			startDate = DateUtils.getFirstDayOfCurYear() ;
			// Ends at the first day of next year, so every day of the current year is included.
			endDate = DateUtils.getFirstYearDate(DateUtils.getNextYear(currDate, 1));
		} else if (StringUtils.equals(StatisCycleEnum.LASTMONTH.getCode(), filterStaperiod)) {
			//上月
			startDate = DateUtils.getFirstDayOfMonth(DateUtils.getLastMonth(currDate, 1)) ;
			// Ends at the first day of the current month, which is excluded.
			endDate = DateUtils.getFirstDayOfCurMonth();
		} else if (StringUtils.equals(StatisCycleEnum.THISMONTH.getCode(), filterStaperiod)) {
			//本月
			startDate = DateUtils.getFirstDayOfCurMonth() ;
			// Ends at the first day of next month, so every day of the current month is included.
			endDate = DateUtils.getFirstDayOfMonth(DateUtils.getNextMonth(currDate, 1));
		} else if (StringUtils.equals(StatisCycleEnum.CONSTOM.getCode(), filterStaperiod)) {
			//自定义
			startDate = (Date)paramMap.get("filter_perioddate_startdate");
			endDate = (Date)paramMap.get("filter_perioddate_enddate");
			// The chosen end date is inclusive for the user, so it is moved one day on; the <
			// endDate test then still keeps records dated on that chosen day.
			endDate = DateUtils.getNextDay(endDate, 1);
		}else {
			// Runs from the first day of the current year to the day after the year's last date.
			startDate = DateUtils.getFirstYearDate(currDate);
			endDate = DateUtils.getNextDay(DateUtils.getLastYearDate(currDate), 1);
		}
		timeMap.put("startDate", startDate);
		timeMap.put("endDate", endDate);
		return timeMap;
	}
	
	/**
	 * 币别查询条件
	 */
	public static QFilter initCurrencyQFilter(Map<String, Object> paramMap) {
		// Stays null when filter_currency is absent, and callers pass that null straight to and();
		// empty elements are dropped before each id is read.
		QFilter qFilter = null;
		DynamicObjectCollection filterCurrency = (DynamicObjectCollection)paramMap.get("filter_currency");
		if(filterCurrency != null) {
			qFilter = new QFilter("currency","in",filterCurrency.stream().filter(EmptyUtil::isNoEmpty)
					.map(e -> e.getLong("id")).collect(Collectors.toList()));
		}
		return qFilter;
	}
	
	/**
     * 取【银行账户】表数据
     */
	public static DataSet getAcctBankDataSet(Map<String, Object> paramMap) {
		// The cast unboxes, so statsinneracct must be present in paramMap; when it is false, only
		// accounts with inneracct = 0 are kept.
		boolean statsInnerAcct = (boolean)paramMap.get("statsinneracct");
		QFilter qFilter = new QFilter("enable", "=", true);
		if(!statsInnerAcct) {
			qFilter.and(new QFilter("inneracct", "=", 0L));
		}
		// bank falls back to the bank's own name when it has no category name, so banks that share
		// a category get one label in later groupBy calls.
		String acctBankField = "id, bankaccountnumber,finorgtype as finorgtype, issetbankinterface,bank.id bankid,"
				+ " case when bank.bank_cate.name is null then bank.name else bank.bank_cate.name end as bank";
		DataSet acctBankDS = QueryServiceHelper.queryDataSet("bd_accountbanks", "bd_accountbanks", 
				acctBankField, new QFilter[] { qFilter }, null);
		// Prints every row of a copy rather than reading acctBankDS itself, which is returned for
		// the callers' joins.
		Iterator<Row> acctBankIter = acctBankDS.copy().iterator();
		while (acctBankIter.hasNext()) {
			Row row = acctBankIter.next();
			System.out.println(row);
		}
		
		return acctBankDS;
	}
	
	/**
     * 取全部【金融机构信息】表数据
     */
	public static DataSet getAllBankDataSet() {
		// finorgtype here is the type of the finorgtype reference, while bank uses the same
		// category-name fallback as the account query.
		String allBankField = "id bankid,finorgtype.type as finorgtype,"
				+ " case when bank_cate.name is null then name else bank_cate.name end bank";
		DataSet allBankDS = QueryServiceHelper.queryDataSet("bd_finorginfo", "bd_finorginfo", 
				allBankField, new QFilter[] { new QFilter("enable", "=", true)}, null);
		Iterator<Row> allBankIter = allBankDS.copy().iterator();
		while (allBankIter.hasNext()) {
			Row row = allBankIter.next();
			System.out.println(row);
		}
		// 删除重复的
		allBankDS = allBankDS.groupBy(new String[] { "bankid","bank","finorgtype" }).finish();
		return allBankDS;
	}
	
	/**
	 * 初始化银行日记账表查询条件
	 * @return filter
	 */
	public static QFilter[] initBankJournalQFilter(Map<String, Object> paramMap) {
		// bookdate must fall in [startDate, endDate); the organisation part filters the org field
		// of the journal.
		Map<String, Object> timeMap = getTimeQFilter(paramMap);
		QFilter qFilterBookStartDate = new QFilter("bookdate",">=",(Date)timeMap.get("startDate"));
		QFilter qFilterBookEndDate = new QFilter("bookdate","<",(Date)timeMap.get("endDate"));
		QFilter qFilter = qFilterBookStartDate.and(qFilterBookEndDate);
		qFilter = qFilter.and(initCurrencyQFilter(paramMap));
		qFilter = qFilter.and(initOrgFilter(paramMap, "org"));
		return new QFilter[] { qFilter };
	}
	/**
	 * 初始化银行交易明细查询条件
	 * @return filter
	 */
	public static QFilter[] initTransDetailQFilter(Map<String, Object> paramMap) {
		// Same shape as the journal filter but on bizdate and the company field, the fields used
		// for bei_transdetail queries.
		Map<String, Object> timeMap = getTimeQFilter(paramMap);
		QFilter qFilterBookStartDate = new QFilter("bizdate",">=",(Date)timeMap.get("startDate"));
		QFilter qFilterBookEndDate = new QFilter("bizdate","<",(Date)timeMap.get("endDate"));
		QFilter qFilter = qFilterBookStartDate.and(qFilterBookEndDate);
		qFilter = qFilter.and(initCurrencyQFilter(paramMap));
		qFilter = qFilter.and(initOrgFilter(paramMap, "company"));
		return new QFilter[] { qFilter };
	}
	
	/**
	 * 初始化授信额度查询条件
	 * @return filter
	 */
	public static QFilter[] initCreditLimitQFilter(Map<String, Object> paramMap) {
		Map<String, Object> timeMap = getTimeQFilter(paramMap);
		// For example, a limit that starts before the period and ends exactly on endDate fails the
		// end-date branch, which needs enddate < endDate, but passes the span branch.
		QFilter qFilterStartDate = new QFilter("startdate",">=",(Date)timeMap.get("startDate")).
				and(new QFilter("startdate","<",(Date)timeMap.get("endDate")));
		QFilter qFilterEndDate = new QFilter("enddate",">=",(Date)timeMap.get("startDate")).
				and(new QFilter("enddate","<",(Date)timeMap.get("endDate")));
		QFilter qFilterSpan = new QFilter("startdate","<",(Date)timeMap.get("startDate")).
				and(new QFilter("enddate",">=",(Date)timeMap.get("endDate")));
		// A record matches when its start or its end date falls inside [startDate, endDate), or
		// when it starts before the period and ends after it.
		QFilter qFilter = qFilterStartDate.or(qFilterEndDate).or(qFilterSpan);
		qFilter = qFilter.and(initCurrencyQFilter(paramMap));
		qFilter = qFilter.and(initOrgFilter(paramMap, "org"));
		// 授信额度银行一列使用金融机构信息的表选择字段
		qFilter = qFilter.and(new QFilter("banktype","=","bd_finorginfo"));
		return new QFilter[] { qFilter };
	}
	
	/**
	 * 初始化贷款合同表数据
	 * @return filter
	 */
	public static QFilter[] initLoanQFilter(Map<String, Object> paramMap) {
		// Same overlap rule on startdate and enddate as the credit-limit filter, without the
		// banktype restriction.
		Map<String, Object> timeMap = getTimeQFilter(paramMap);
		QFilter qFilterStartDate = new QFilter("startdate",">=",(Date)timeMap.get("startDate")).
				and(new QFilter("startdate","<",(Date)timeMap.get("endDate")));
		QFilter qFilterEndDate = new QFilter("enddate",">=",(Date)timeMap.get("startDate")).
				and(new QFilter("enddate","<",(Date)timeMap.get("endDate")));
		QFilter qFilterSpan = new QFilter("startdate","<",(Date)timeMap.get("startDate")).
				and(new QFilter("enddate",">=",(Date)timeMap.get("endDate")));
		QFilter qFilter = qFilterStartDate.or(qFilterEndDate).or(qFilterSpan);
		qFilter = qFilter.and(initCurrencyQFilter(paramMap));
		qFilter = qFilter.and(initOrgFilter(paramMap, "org"));
		return new QFilter[] { qFilter };
	}
	
	/**
	 * 初始化汇票应付单数据
	 * @return filter
	 */
	public static QFilter[] initPayableBillQFilter(Map<String, Object> paramMap) {
		// Overlap rule with issuedate as the start and draftbillexpiredate as the end; the
		// organisation field here is company.
		Map<String, Object> timeMap = getTimeQFilter(paramMap);
		QFilter qFilterStartDate = new QFilter("issuedate",">=",(Date)timeMap.get("startDate")).
				and(new QFilter("issuedate","<",(Date)timeMap.get("endDate")));
		QFilter qFilterEndDate = new QFilter("draftbillexpiredate",">=",(Date)timeMap.get("startDate")).
				and(new QFilter("draftbillexpiredate","<",(Date)timeMap.get("endDate")));
		QFilter qFilterSpan = new QFilter("issuedate","<",(Date)timeMap.get("startDate")).
				and(new QFilter("draftbillexpiredate",">=",(Date)timeMap.get("endDate")));
		QFilter qFilter = qFilterStartDate.or(qFilterEndDate).or(qFilterSpan);
		qFilter = qFilter.and(initCurrencyQFilter(paramMap));
		qFilter = qFilter.and(initOrgFilter(paramMap, "company"));
		return new QFilter[] { qFilter };
	}
	
	/**
	 * 初始化汇票台账数据
	 * @return filter
	 */
	public static QFilter[] initDrafttradeBillQFilter(Map<String, Object> paramMap) {
		// Discount records are matched only by bizdate inside the period, not by overlap.
		Map<String, Object> timeMap = getTimeQFilter(paramMap);
		QFilter qFilterStartDate = new QFilter("bizdate",">=",(Date)timeMap.get("startDate"));
		QFilter qFilterEndDate = new QFilter("bizdate","<",(Date)timeMap.get("endDate"));
		QFilter qFilter = qFilterStartDate.and(qFilterEndDate);
		
		qFilter = qFilter.and(initCurrencyQFilter(paramMap));
		qFilter = qFilter.and(initOrgFilter(paramMap, "company"));
		return new QFilter[] { qFilter };
	}
	
	/**
     * 获取结算量DataSet
     * 
     */
    public static DataSet getBankJournalDataSet(Map<String, Object> paramMap, DataSet acctBankDS) {
    	//获取结算量数据源
    	DataSet bankJournalDS = getSettlementVolume(paramMap);
    	// Iterates a copy so that bankJournalDS is still unread for the join below.
    	Iterator<Row> journalIter = bankJournalDS.copy().iterator();
		while (journalIter.hasNext()) {
			Row row = journalIter.next();
			System.out.println(row);
		}
		//结算量关联银行账户 
		DataSet joinDataSet = bankJournalDS.copy().join(acctBankDS, JoinType.INNER)
				.on("bankaccountnumber", "bankaccountnumber")
				.select(new String []{"id","bankaccountnumber", "createtime", "currency", "debitamount", "creditamount"}, 
						new String []{"bankid","bank","finorgtype"}).finish();
		// 获取折算统计币别汇率表数据集
		DataSet exchRateDataSet = getExchRateDataSet(joinDataSet, paramMap, "debitamount");
		// The left join keeps every joined row; getExchRateDataSet gives each currency found in
		// joinDataSet a rate, using 1 when none is found.
		DataSet dataSet = joinDataSet.copy().join(exchRateDataSet, JoinType.LEFT)
				.on("currency", "currency")
				.select(joinDataSet.getRowMeta().getFieldNames(), new String []{"exchrate"}).finish();
		// 换算统计币别
		dataSet = dataSet.addField("debitamount * exchrate/10000", "exchdebitamount").addField("creditamount * exchrate/10000", "exchcreditamount");
		// Debit and credit are added together: debit 20000, credit 0 and rate 1 give
		// exchdebitamount 2, exchcreditamount 0 and amount_set 2.
		dataSet = dataSet.addField("exchdebitamount + exchcreditamount", "amount_set").
				groupBy(new String [] {"bank","finorgtype"}).sum("amount_set").finish();
		// After the descending sort, sort_set copies the bank's total, so each row carries its
		// ranking key next to amount_set.
		dataSet = dataSet.orderBy(new String []{"amount_set desc"}).addField("amount_set", "sort_set");
		return dataSet;
    }
    
    /**
     * Chooses the source by the datasource key; both field lists use the same column names, so the
     * union and the later join see one schema.
     */
    private static DataSet getSettlementVolume(Map<String, Object> paramMap) {
    	String datasource = (String)paramMap.get("datasource");
    	String bankJournalField = "id, accountbank.bankaccountnumber bankaccountnumber, createtime, currency, "
    			+ "debitamount, creditamount";
    	String transDetailField = "id, accountbank.bankaccountnumber bankaccountnumber, biztime as createtime, currency, "
    			+ "debitamount, creditamount";
    	DataSet dataset = null;
		// datasource must not be null, since a switch on a null String throws
		// NullPointerException.
		switch (datasource) {
			case "bankjournal":
				// Only journal entries are used.
				QFilter[] bankJournalFilter = initBankJournalQFilter(paramMap);
				dataset = QueryServiceHelper.queryDataSet("cas_bankjournal", "cas_bankjournal", bankJournalField,
						bankJournalFilter, null);
				break;
			case "bankbalance":
				// Only bank transaction details are used, filtered on bizdate and company.
				QFilter[] transDetailQFilter = initTransDetailQFilter(paramMap);
				dataset = QueryServiceHelper.queryDataSet("bei_transdetail", "bei_transdetail", transDetailField,
						transDetailQFilter, null);
				break;
			case "directconnacct":
				/*1.取银行账户中直联账户的id，2.查询银行日记账时，过滤此账户，3.查询交易明细时，只查询这些账户的数据。*/
				boolean statsInnerAcct = (boolean)paramMap.get("statsinneracct");
				QFilter qFilter = new QFilter("enable", "=", true);
				if(!statsInnerAcct) {
					qFilter.and(new QFilter("inneracct", "=", 0L));
				}
				// Re-reads enabled accounts with the same inneracct rule as getAcctBankDataSet,
				// here from am_accountbank, to split their ids into two lists.
				DynamicObjectCollection acctColls = QueryServiceHelper.query("am_accountbank","id,finorgtype,issetbankinterface",new QFilter[]{qFilter});
				//直联账户
				List<Long> directIds = new ArrayList<>();
				//非直联账户
				List<Long> noDirectIds = new ArrayList<>();
				for (DynamicObject acct : acctColls) {
					Long id = acct.getLong("id");
					String finorgtype = acct.getString("finorgtype");
					boolean issetbankinterface = acct.getBoolean("issetbankinterface");
					//直联账户
					if("1".equals(finorgtype) || "3".equals(finorgtype) ||issetbankinterface) {
						directIds.add(id);
					}else {
						//非直联账户
						noDirectIds.add(id);
					}
				}
				//非直联账户
				QFilter[] normalFilter = initBankJournalQFilter(paramMap);
				List<QFilter> normalFilterList = new ArrayList<>();
				normalFilterList.addAll(Arrays.asList(normalFilter));
				// Journal rows are limited to non-direct accounts and, below, detail rows to
				// direct ones; the lists do not overlap, so each account comes from one source
				// only.
				normalFilterList.add(new QFilter("accountbank","in",noDirectIds));
				DataSet journalDS = QueryServiceHelper.queryDataSet("cas_bankjournal", "cas_bankjournal", bankJournalField,
						normalFilterList.toArray(new QFilter[0]), null);
				//直联账户多条件
				QFilter[] transDetailFilter = initTransDetailQFilter(paramMap);
				List<QFilter> transDetailFilterList = new ArrayList<>();
				transDetailFilterList.addAll(Arrays.asList(transDetailFilter));
				transDetailFilterList.add(new QFilter("accountbank","in",directIds));
				DataSet transDetailDS = QueryServiceHelper.queryDataSet("bei_transdetail", "bei_transdetail", transDetailField,
						transDetailFilterList.toArray(new QFilter[0]), null);
				// The union needs both queries to return the same columns in the same order, which
				// the two field lists give.
				dataset = journalDS.union(transDetailDS);
				break;
			default:
				/*默认取日记账*/
				QFilter[] defaultBankJournalFilter = initBankJournalQFilter(paramMap);
				dataset = QueryServiceHelper.queryDataSet("cas_bankjournal", "cas_bankjournal", bankJournalField,
						defaultBankJournalFilter, null);
				break;
		}
		return dataset;
    }
    
    /**
     * 获取授信额度DataSet
     * 
     */
    public static DataSet getCreditLimitDataSet(QFilter[] qFilters, Map<String, Object> paramMap, DataSet allBankDS) {
    	// 授信额度银行一列使用金融机构信息的表选择字段
    	String creditLimitField = "id, totalamt, currency, "
    			+ "bank.id bankid, case when bank.bank_cate.name is null then bank.name else bank.bank_cate.name end as bank";
		// bankid here is the financial-institution id, so the join below uses allBankDS rather
		// than the account dataset.
		DataSet creditLimitDS = QueryServiceHelper.queryDataSet("creditlimit", "cfm_creditlimit", 
				creditLimitField, qFilters, null);
		
		// Reads a copy, so creditLimitDS is still available for the join and for the rate lookup.
		Iterator<Row> creditLimitIter = creditLimitDS.copy().iterator();
		while (creditLimitIter.hasNext()) {
			Row row = creditLimitIter.next();
			System.out.println(row);
		}
		//授信额度关联金融机构 
		DataSet creditLimitJoinBankDS = creditLimitDS.copy().join(allBankDS, JoinType.INNER).on("bankid","bankid")
				.select(creditLimitDS.getRowMeta().getFieldNames(),new String []{"finorgtype"}).finish();
		// 获取折算统计币别汇率表数据集
		DataSet exchangeRateDataSet = getExchRateDataSet(creditLimitDS, paramMap, "totalamt");
		// Rates are built from creditLimitDS before the bank join, so each of its currencies has a
		// rate row; the inner join above drops limits whose bank has no row in allBankDS.
		DataSet dataSet = creditLimitJoinBankDS.copy().join(exchangeRateDataSet, JoinType.LEFT)
				.on("currency", "currency")
				.select(creditLimitJoinBankDS.getRowMeta().getFieldNames(), new String []{"exchrate"}).finish();
		// 换算统计币别
		dataSet = dataSet.addField("totalamt * exchrate/10000", "amount_credit").
				groupBy(new String [] {"bank","finorgtype"}).sum("amount_credit").finish();
		// sort_credit copies the summed total after the descending sort.
		dataSet = dataSet.orderBy(new String []{"amount_credit desc"}).addField("amount_credit", "sort_credit");
		return dataSet;
    }
    
    /**
     * 获取贷款金额DataSet
     * 
     */
    public static DataSet getLoanDataSet(QFilter[] qFilters, Map<String, Object> paramMap, DataSet allBankDS) {
		// creditor is renamed bankid so that it joins allBankDS on the institution id.
		String loanField = "id, amount, currency, creditor bankid, "
				+ "lendernature";
		DataSet loanDS = QueryServiceHelper.queryDataSet("loancontractbill", "cfm_loancontractbill", loanField,
				qFilters, null);
		// Only loans whose lendernature is 'outgroup' are counted.
		loanDS = loanDS.where("lendernature = 'outgroup'");

		Iterator<Row> loanIter = loanDS.copy().iterator();
		while (loanIter.hasNext()) {
			Row row = loanIter.next();
			System.out.println(row);
		}
		// 获取折算统计币别汇率表数据集
		DataSet exchRateDataSet = getExchRateDataSet(loanDS, paramMap, "amount");
		//关联机构类型 =金融机构
		DataSet loanDsBank = loanDS.copy().join(allBankDS, JoinType.INNER).on("bankid", "bankid")
				.select(loanDS.getRowMeta().getFieldNames(), new String[] { "finorgtype","bank bank"}).finish();
		// bank and finorgtype come from allBankDS; loans whose creditor has no row there were
		// dropped by the inner join.
		DataSet dataSet = loanDsBank.copy().join(exchRateDataSet, JoinType.LEFT).on("currency", "currency")
				.select(loanDsBank.getRowMeta().getFieldNames(), new String[] { "exchrate" }).finish();
		// 换算统计币别
		dataSet = dataSet.addField("amount * exchrate/10000", "amount_loan")
				.groupBy(new String[] { "bank","finorgtype"}).sum("amount_loan")
				.finish();
		// sort_loan copies the summed total after the descending sort.
		dataSet = dataSet.orderBy(new String []{"amount_loan desc"}).addField("amount_loan", "sort_loan");
		return dataSet;
    }
    
    /**
     * 获取承兑金额DataSet
     * 
     */
    public static DataSet getPayableBillDataSet(QFilter[] qFilters, Map<String, Object> paramMap, DataSet acctBankDS) {
		// The drawer account number is the join key, so only bills drawn on accounts in acctBankDS
		// are counted.
		String payableBillField = "id, draweraccount.bankaccountnumber bankaccountnumber, createtime, currency, amount";
		DataSet payableBillDS = QueryServiceHelper.queryDataSet("payablebill", "cdm_payablebill", 
				payableBillField, qFilters, null);
		
		Iterator<Row> payableBillIter = payableBillDS.copy().iterator();
		while (payableBillIter.hasNext()) {
			Row row = payableBillIter.next();
			System.out.println(row);
		}
		//关联银行账户 
		DataSet joinDataSet = payableBillDS.copy().join(acctBankDS, JoinType.INNER)
				.on("bankaccountnumber", "bankaccountnumber")
				.select(payableBillDS.getRowMeta().getFieldNames(), 
						new String []{"bankid","bank","finorgtype"}).finish();
		// 获取折算统计币别汇率表数据集
		DataSet exchRateDataSet = getExchRateDataSet(joinDataSet, paramMap, "amount");
		// Each bill keeps its row through the left join, with the rate of its currency attached.
		DataSet dataSet = joinDataSet.copy().join(exchRateDataSet, JoinType.LEFT)
				.on("currency", "currency")
				.select(joinDataSet.getRowMeta().getFieldNames(), new String []{"exchrate"}).finish();
		// 换算统计币别
		dataSet = dataSet.addField("amount * exchrate/10000", "amount_acc").
				groupBy(new String [] {"bank","finorgtype"}).sum("amount_acc").finish();
		// sort_acc copies the summed total after the descending sort.
		dataSet = dataSet.orderBy(new String []{"amount_acc desc"}).addField("amount_acc", "sort_acc");
		return dataSet;
    }
    
    /**
     * 获取贴现金额DataSet
     * 
     */
    public static DataSet getDrafttradeBillDataSet(QFilter[] qFilters, Map<String, Object> paramMap, DataSet acctBankDS) {
		// The trade bill's bank account number is the join key to acctBankDS.
		String drafttradeBillField = "id, amount, currency, bankaccount.bankaccountnumber bankaccountnumber";
		DataSet drafttradeBillDS = QueryServiceHelper.queryDataSet("drafttradebill", "cdm_drafttradebill", 
				drafttradeBillField, qFilters, null);
		//关联银行账户 
		DataSet joinDataSet = drafttradeBillDS.copy().join(acctBankDS, JoinType.INNER)
				.on("bankaccountnumber", "bankaccountnumber")
				.select(drafttradeBillDS.getRowMeta().getFieldNames(), 
						new String []{"bankid","bank","finorgtype"}).finish();
		// 获取折算统计币别汇率表数据集
		DataSet exchRateDataSet = getExchRateDataSet(joinDataSet, paramMap, "amount");
		// Rates are built from joinDataSet, so every currency left after the account join has one.
		DataSet dataSet = joinDataSet.copy().join(exchRateDataSet, JoinType.LEFT)
				.on("currency", "currency")
				.select(joinDataSet.getRowMeta().getFieldNames(), new String []{"exchrate"}).finish();
		// 换算统计币别
		dataSet = dataSet.addField("amount * exchrate/10000", "amount_dis").
				groupBy(new String [] {"bank","finorgtype"}).sum("amount_dis").finish();
		// sort_dis copies the summed total after the descending sort.
		dataSet = dataSet.orderBy(new String []{"amount_dis desc"}).addField("amount_dis", "sort_dis");
		return dataSet;
    }
    
    /**
     * datasource增加一列序号
     * @param dataSet
     * @return DataSet
     */
    public static DataSet addSortToDataSet(DataSet dataSet) {
		// Rebuilds the rows with the input's row meta, copying the first three columns as strings
		// and writing a running number from 1 as the fourth value; three input rows get 1, 2 and
		// 3. The input is read to its end.
		Algo algo = Algo.create("addSort");

		DataSetBuilder datasetBuilder = algo.createDataSetBuilder(dataSet.getRowMeta());
		int i = 1;
		while (dataSet.hasNext()) {
			Object[] rowData = new Object[4];
			Row row = dataSet.next();
			rowData[0] = row.getString(0);
			rowData[1] = row.getString(1);
			rowData[2] = row.getString(2);
			rowData[3] = i;
			i++;
			datasetBuilder.append(rowData);
		}
		dataSet = datasetBuilder.build();
		return dataSet;
	}
    
    /**
     * 获取折算统计币别汇率表数据集
     * 
     */
    public static DataSet getExchRateDataSet(DataSet sourceDataSet, Map<String, Object> paramMap, String exField) {
    	// Grouping by currency gives one row per distinct currency; the sum into a column named
    	// exchrate only gives the builder a two-column row meta (currency, exchrate), and its
    	// values are replaced below.
    	DataSet currencySet = sourceDataSet.copy().groupBy(new String []{"currency"}).sum(exField, 
    			"exchrate").finish();
    	TmcOrgDataHelper.getCurrentOrgId();
		// Rates are looked up for today, not for the report period.
		Date today = new Date();
		
		Algo algo = Algo.create("getExchRate");
		DataSetBuilder datasetBuilder = algo.createDataSetBuilder(currencySet.getRowMeta());
		// filter_statcurrency and exratetable must both be present, since getLong is called on
		// them directly.
		Long reportCurrencyId = ((DynamicObject)paramMap.get("filter_statcurrency")).getLong("id");
		Long exRateTableId = ((DynamicObject)paramMap.get("exratetable")).getLong("id");
		BigDecimal tempRate = null;
		Object[] rowData = null;
		Row row = null;
		Long currency = null;
		while (currencySet.hasNext()) {
			rowData = new Object[2];
			row = currencySet.next();
			currency = row.getLong("currency");
			// Looks up the rate from each source currency to the report currency in the chosen
			// rate table.
			tempRate = BaseDataServiceHelper.getExchangeRate(exRateTableId, currency, reportCurrencyId, today);
			rowData[0] = currency;
			// A missing rate becomes 1, so that currency is summed unconverted; 5000 with no rate
			// gives 0.5 after the division by 10000.
			if (!EmptyUtil.isEmpty(tempRate)) {
				rowData[1] = tempRate;
			} else {
				rowData[1] = BigDecimal.ONE;
			}
			datasetBuilder.append(rowData);
		}
		DataSet exchRateDataSet = datasetBuilder.build();
		return exchRateDataSet;
    }
    
    /**
	 * 组织和组织视图切换，构造过滤条件
	 */
	public static QFilter initOrgFilter(Map<String, Object> paramMap, String orgProp) {
		// 过滤条件
		List<Long> orgIds = new ArrayList<>(10);
		// Needs a request context to read the current user id.
		Long userId = RequestContext.get().getCurrUserId();
		String formId = (String)paramMap.get("formid");
		String appId = (String)paramMap.get("appid");
		String queryWay = (String)paramMap.get("filter_queryway");
		// Org-view mode: if filter_orgview is empty, orgIds stays the empty list created above.
		if (ReportOrgQueryWayEnum.ORGVIEW.getValue().equals(queryWay)) {
			// 按组织视图查询
			DynamicObject orgView = (DynamicObject) paramMap.get("filter_orgview");
			if (EmptyUtil.isNoEmpty(orgView)) {
				// 取有权限的组织, 并且包含全部下级
				orgIds = (List<Long>) paramMap.get("filter_org");
				// With no orgs picked, takes the orgs the user is authorized for in the view, with
				// their subordinates; otherwise expands the picked orgs to their subordinates in
				// that view.
				if (EmptyUtil.isEmpty(orgIds)) {
					orgIds = TmcOrgDataHelper.getAuthorizedAndSubordinateOrgByView(orgView.getLong("id"), userId,
							appId, formId, "47150e89000000ac", true, true);
				} else {
					orgIds =TmcOrgDataHelper.getAllSubordinateOrgs(orgView.getLong("id"), orgIds, true, true);
				}
			}
		} else {
			// 直接选择组织
			// 取有权限的组织
			orgIds = (List<Long>) paramMap.get("filter_org");
			// With no orgs picked, takes the bank orgs the user is authorized for.
			if (EmptyUtil.isEmpty(orgIds)) {
				orgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(userId, appId, formId, "47150e89000000ac");
			}
			// 根据包含下级参数获取当前金融组织的下级id
        	if(paramMap.containsKey("filter_isincludelower") && (boolean)paramMap.get("filter_isincludelower")) {
        		// 当前管理视图
				orgIds = TmcOrgDataHelper.getAllSubordinateOrgsForCache(DEFAULTORGVIEWID, orgIds, true);
        	}
		}
		// Logs the final id list that goes into the filter.
		logger.info("有权限的组织id："+ orgIds);
		// orgProp names the organisation column of the target entity; in this class it is "org" or
		// "company".
		return new QFilter(orgProp, "in", orgIds);
	}
    
}
