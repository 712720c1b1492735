/*
 * Builds a financial-institution evaluation report that ranks banks and other institution types by
 * up to five business ranges and draws a horizontal bar chart and a pie chart from the result. On
 * a new form it fills in defaults, or copies filters passed in by the fund-flow form and searches
 * right away. verifyQuery checks the filters and expands the organisation selection before a query
 * runs. afterQuery then builds the ranked data set through getOriginalDataSet, once for each
 * chart. The business-range filter is a string of codes, and each range is included when its code
 * appears in that string.
 */
package kd.tmc.mon.report.form;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.ChartType;
import kd.bos.form.chart.HistogramChart;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.Label;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.chart.Position;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.mon.common.enums.StatisCycleEnum;
import kd.tmc.mon.common.helper.OrgHelper;
import kd.tmc.mon.common.helper.PeriodHelper;
import kd.tmc.mon.report.helper.ReportCommonHelper;
import kd.tmc.mon.report.service.FinOrgEvaService;

/**
 * 金融机构评估
 */
public class FinOrgEvaFormListPlugin extends AbstractReportFormPlugin {
	
	/**
	 * Used only by initToOrgIds to log the organisation ids expanded from an organisation view.
	 */
	private static Log logger = LogFactory.getLog(FinOrgEvaFormListPlugin.class);
	
	/**
	 * Palette for pie slices, picked by slice index modulo the 17 entries, so colours repeat from
	 * the eighteenth slice onward.
	 */
	private static final String[] colors = new String[] { "#098BFF", "#29ACE6",
		    "#00CCCC", "#6DD38B", "#87DB3D", "#C7E052",
		    "#FFD72D", "#FFB91A", "#FF9900", "#FF8144",
		    "#FF6666", "#C2489B", "#6733CC", "#511FCC",
		    "#3300CC", "#1F06A3", "#09087C" };
	
	@Override
	public void afterCreateNewData(EventObject e) {
		// 统计币种
		getModel().setValue("filter_statcurrency", OrgHelper.getMainCurrency(TmcOrgDataHelper.getCurrentOrgId()));
		// The statistic currency above comes from TmcOrgDataHelper's current org, but the fund-org
		// lookup below uses the request context org id.
		long orgId = RequestContext.get().getOrgId();
		String appId = this.getView().getFormShowParameter().getAppId();
		// 得到资金管家归集组织
		Long fisBankRollOrg = OrgHelper.getFisBankRollOrg(orgId, appId, RequestContext.get().getCurrUserId(), "47150e89000000ac", "mon_fundflow");
		
		// 如果没有配置的话，就不进行默认的汇率表的赋值
		if (fisBankRollOrg != null) {
			// The exchange-rate table is filled in only when the resolved fund organisation exists
			// and has a cash-management init record with isfinishinit = 1. Otherwise the field
			// keeps whatever default the form has.
			DynamicObjectCollection queryFisBankRollOrg = QueryServiceHelper.query("queryCashInit", "cas_cashmgtinit", "org as id",
	        		new QFilter[] { new QFilter("org", "in", new Long[] { fisBankRollOrg }),
	        						new QFilter("isfinishinit", "=", "1") }, null);
	        if (!queryFisBankRollOrg.isEmpty()) {
	        	// 得到资金管家组织的初始化信息
	        	DynamicObject initObj = PeriodHelper.getCasInitInfo(fisBankRollOrg);
		        // 控件汇率表赋值
		        getModel().setValue("exratetable", initObj.getDynamicObject("exratetable").getPkValue());
	        }
		}
		
		// 如果是从资金流向来的，就带入
		FormShowParameter reportShowParameter = this.getView().getFormShowParameter();
		// Custom parameters are used only when the parent form is mon_fundflow and the map is
		// non-empty. In that case the filters are copied in and the search runs at once, so the
		// user sees results without pressing search.
		Map<String,Object> paramMap = reportShowParameter.getCustomParams();
		if("mon_fundflow".equals(this.getView().getFormShowParameter().getParentFormId())
				&&!EmptyUtil.isEmpty(paramMap)&&paramMap.size()>0) {
			// 初始化查询参数
			initQueryParam(paramMap);
			// 重新查询
			ReportFilter rptFilter = getControl("reportfilterap");
			// search() runs only when the report filter control is present.
			if (!EmptyUtil.isEmpty(rptFilter)) {
				rptFilter.search();
			}
		}
	}
	
	private void initQueryParam(Map<String,Object> paramMap) {
		Object statCycle = paramMap.get("filter_staperiod");
		// A passed statistic cycle of TODAY is not written, so the field keeps its own default.
		// Any other code, including null, is written as is.
		if(!StatisCycleEnum.TODAY.getCode().equals(statCycle)) {
			getModel().setValue("filter_staperiod", statCycle);
		}
		
		// Start and end dates are copied only for the custom cycle, because verifyQuery requires
		// both for that cycle alone.
		if(StatisCycleEnum.CONSTOM.getCode().equals(statCycle)) {
			getModel().setValue("filter_perioddate_startdate", paramMap.get("filter_perioddate_startdate"));
			getModel().setValue("filter_perioddate_enddate", paramMap.get("filter_perioddate_enddate"));
		}
		
		getModel().setValue("filter_statcurrency", paramMap.get("filter_repcurrency_id"));// 统计币种
		// filter_currency_id and filter_org_id are cast to JSONArray. The caller must pass them as
		// JSON arrays, or the cast fails before the remaining fields are set.
		getModel().setValue("filter_currency", ((JSONArray)paramMap.get("filter_currency_id")).toArray());// 包含币种
		getModel().setValue("filter_queryway", paramMap.get("filter_queryway"));// 查询方式
		getModel().setValue("filter_orgview", paramMap.get("filter_orgview_id"));// 组织视图
		getModel().setValue("filter_org", ((JSONArray)paramMap.get("filter_org_id")).toArray());// 报表主体
		getModel().setValue("exratetable", paramMap.get("exratetable_id"));// 汇率表
		getModel().setValue("datasource", paramMap.get("datasource"));// 数据源
		getModel().setValue("statsinneracct", paramMap.get("statsinneracct"));// 统计内部户
	}
	
	/**
	 * Runs after the grid query. It rebuilds the full data set twice, once for the bar chart and
	 * once for the pie chart, and shows each chart control only when its data set has rows.
	 */
	@Override
	public void afterQuery(ReportQueryParam queryParam) {
		super.afterQuery(queryParam);
		
		// 查询数据
		Map<String, Object> paramMap = ReportCommonHelper.transQueryParam(queryParam);
		// Custom parameters are merged over the translated filter values, so a custom key with the
		// same name wins.
		paramMap.putAll(queryParam.getCustomParam());

		// 绘制柱状图
		DataSet chartDataSet = getChartDataSet(paramMap); // 获取报表查询数据，每个组件数据显示需要处理下，逻辑独立
		// Counting is done on a copy because counting reads the rows. Counting the data set itself
		// would leave nothing for dealChart to draw.
		int countBankId = chartDataSet.copy().count("bank", false);
		if(!EmptyUtil.isEmpty(chartDataSet) && countBankId>0) {
			this.getView().setVisible(true, "histogramchartap");
			dealChart(chartDataSet, paramMap);
		}else {
			this.getView().setVisible(false, "histogramchartap");
		}
		
		// 绘制饼状图
		DataSet pieChartDataSet = getPieChartDataSet(paramMap); // 获取报表查询数据，每个组件数据显示需要处理下，逻辑独立
		int countFinOrg = pieChartDataSet.copy().count("bank", false);
		if (!EmptyUtil.isEmpty(pieChartDataSet) && countFinOrg > 0) {
			this.getView().setVisible(true, "piechartap");
			dealPieChart(pieChartDataSet, paramMap);
		}else {
			this.getView().setVisible(false, "piechartap");
		}
		// Both data sets are closed here even though dealChart and dealPieChart already closed the
		// selections derived from them.
		chartDataSet.close();
		pieChartDataSet.close();
	}
	
	/**
	 * The bar chart uses the combined ranked data set unchanged; getDrawChartDataSet later narrows
	 * its columns.
	 */
	private DataSet getChartDataSet(Map<String, Object> paramMap) {
		return getOriginalDataSet(paramMap);
	}
	
	/**
	 * 生成排序序号
	 * @param dataSet
	 * @param sortKey
	 * @return
	 */
	public DataSet addSortToDataSet(DataSet dataSet,String sortKey) {
	    // Rewrites the data set row by row in its current order, putting a 1-based position into
	    // the sortKey column and copying every other column. The input is read to the end and must
	    // not be reused. Example: rows ordered by amount 500, 300, 100 get sort values 1, 2, 3.
	    // Column matching ignores case.
	    Algo algo = Algo.create("addSort");
	    DataSetBuilder datasetBuilder = algo.createDataSetBuilder(dataSet.getRowMeta());
	    int i = 1;
	    while (dataSet.hasNext()) {
	        Object[] rowData = new Object[dataSet.getRowMeta().getFieldCount()];
	        Field[] fields = dataSet.getRowMeta().getFields();
	        Row row = dataSet.next();
	        for (int j = 0; j < fields.length; j++) {
	        	if(fields[j].getAlias().equalsIgnoreCase(sortKey)) {
	        		rowData[j] = i;
	        	}else {
	        		rowData[j] = row.get(j);
	        	}
	        }
	        i++;
	        datasetBuilder.append(rowData);
	    }
	    // The rebuilt data set keeps the input's row meta, so callers can keep selecting fields by
	    // name.
	    dataSet = datasetBuilder.build();
	    return dataSet;
	}
	
	/**
	 * 得到绘制饼状图数据集
	 * @param paramMap
	 * @return
	 */
	private DataSet getPieChartDataSet(Map<String, Object> paramMap) {
		// The filter must be non-null here; verifyQuery rejects an empty business range before any
		// query runs.
		String businessRangeStr = (String) paramMap.get("filter_businessrange");
		DataSet dataSet = getOriginalDataSet(paramMap);
		
		// Builds an expression that adds up the selected range amounts, treating nulls as 0.
		// Example: range "01,03" gives "0 + case when amount_set is null then 0 else amount_set
		// end + case when amount_loan is null then 0 else amount_loan end". With no match the
		// amount is the constant 0. The select that follows puts amount first and bank second, and
		// drawPieChart reads them by those positions.
		String fieldStr = "0";
		if(businessRangeStr.indexOf(FinOrgEvaFormListPlugin.BUSINESSRANGE_SETTLEMENT)!=-1) {
			fieldStr = fieldStr + " + case when amount_set is null then 0 else amount_set end";
		}
		if(businessRangeStr.indexOf(FinOrgEvaFormListPlugin.BUSINESSRANGE_CREDIT)!=-1) {
			fieldStr = fieldStr + " + case when amount_credit is null then 0 else amount_credit end";
		}
		if(businessRangeStr.indexOf(FinOrgEvaFormListPlugin.BUSINESSRANGE_LOAN)!=-1) {
			fieldStr = fieldStr + " + case when amount_loan is null then 0 else amount_loan end";
		}
		if(businessRangeStr.indexOf(FinOrgEvaFormListPlugin.BUSINESSRANGE_ACCEPTANCE)!=-1) {
			fieldStr = fieldStr + " + case when amount_acc is null then 0 else amount_acc end";
		}
		if(businessRangeStr.indexOf(FinOrgEvaFormListPlugin.BUSINESSRANGE_DISCOUNT)!=-1) {
			fieldStr = fieldStr + " + case when amount_dis is null then 0 else amount_dis end";
		}
		// 增加金额字段
		DataSet drawPieChartDataSet = dataSet.addField(fieldStr, "amount")
			.select("amount","bank");
		return drawPieChartDataSet;
	}
	/**
	 * 得到准备好的原生数据集
	 * @param paramMap
	 * @return
	 */
	private DataSet getOriginalDataSet(Map<String, Object> paramMap) {
		// filter_topnum must be a numeric string; it caps how many rows the charts receive.
		String businessRangeStr = (String) paramMap.get("filter_businessrange");
		// parseInt throws on a missing or non-numeric value, which ends afterQuery before any
		// chart is drawn.
		int topnum = Integer.parseInt((String) paramMap.get("filter_topnum"));
		
		// 取账户金融机构，用于关联银行
		DataSet acctBankDS = FinOrgEvaService.getAcctBankDataSet(paramMap);
		// 金融机构
		DataSet allBankDS = FinOrgEvaService.getAllBankDataSet();
		
		// 银行流水
		DataSet bankJournalDS = FinOrgEvaService.getBankJournalDataSet(paramMap, acctBankDS.copy());
		// 授信额度
		QFilter[] creditFilters = FinOrgEvaService.initCreditLimitQFilter(paramMap);
		// Each service call gets its own copy of the account-bank or all-bank data set, because a
		// data set can be read only once. The originals are closed after the base set is built.
		DataSet creditLimitDS = FinOrgEvaService.getCreditLimitDataSet(creditFilters, paramMap, allBankDS.copy());
		// 借款 
		QFilter[] loanFilters = FinOrgEvaService.initLoanQFilter(paramMap);
		DataSet loanDS = FinOrgEvaService.getLoanDataSet(loanFilters, paramMap, allBankDS.copy());
		// 承兑
		QFilter[] payableBillFilters = FinOrgEvaService.initPayableBillQFilter(paramMap);
		DataSet payableBillDS = FinOrgEvaService.getPayableBillDataSet(payableBillFilters, paramMap, acctBankDS.copy());
		// 贴现
		QFilter[] drafttradeBillFilters = FinOrgEvaService.initDrafttradeBillQFilter(paramMap);
		DataSet drafttradeBillDS = FinOrgEvaService.getDrafttradeBillDataSet(drafttradeBillFilters, paramMap, acctBankDS.copy());
		
		//获得报表绘制图数据源数据集
		DataSet dataSet = allBankDS.copy().groupBy(new String[]{"bank","finorgtype"}).finish();
		acctBankDS.close();
		allBankDS.close();
		// Collects one "is not null" test per selected range, joined with "or". Only settlement
		// adds no leading "or", so any range list without 01 starts with "or".
		String whereStr = "";
		if(businessRangeStr.indexOf(FinOrgEvaFormListPlugin.BUSINESSRANGE_SETTLEMENT)!=-1) {
			dataSet = dataSet.join(bankJournalDS, JoinType.LEFT).on("bank", "bank").on("finorgtype","finorgtype")
				.select(dataSet.getRowMeta().getFieldNames(), new String[] { "amount_set","sort_set"}).finish();
			whereStr += "amount_set is not null ";
		}else {
			// An unselected range still gets constant 0 amount and sort columns, so every later
			// select, union and orderBy can use all ten fields. Its source data set is closed
			// unread.
			dataSet = dataSet.addFields(new String[] {"0","0"}, new String[] {"amount_set","sort_set"});
			bankJournalDS.close();
		}
		if(businessRangeStr.indexOf(FinOrgEvaFormListPlugin.BUSINESSRANGE_CREDIT)!=-1) {
			dataSet = dataSet.join(creditLimitDS, JoinType.LEFT).on("bank", "bank").on("finorgtype","finorgtype")
				.select(dataSet.getRowMeta().getFieldNames(), new String[] { "amount_credit","sort_credit"}).finish();
			whereStr += "or amount_credit is not null ";
		}else {
			dataSet = dataSet.addFields(new String[] {"0","0"}, new String[] {"amount_credit","sort_credit"});
			creditLimitDS.close();
		}
		if(businessRangeStr.indexOf(FinOrgEvaFormListPlugin.BUSINESSRANGE_LOAN)!=-1) {
			dataSet = dataSet.join(loanDS, JoinType.LEFT).on("bank", "bank").on("finorgtype","finorgtype")
				.select(dataSet.getRowMeta().getFieldNames(), new String[] { "amount_loan","sort_loan" }).finish();
			whereStr += "or amount_loan is not null ";
		}else {
			dataSet = dataSet.addFields(new String[] {"0","0"}, new String[] {"amount_loan","sort_loan"});
			loanDS.close();
		}
		if(businessRangeStr.indexOf(FinOrgEvaFormListPlugin.BUSINESSRANGE_ACCEPTANCE)!=-1) {
			dataSet = dataSet.join(payableBillDS, JoinType.LEFT).on("bank", "bank").on("finorgtype","finorgtype")
				.select(dataSet.getRowMeta().getFieldNames(), new String[] { "amount_acc","sort_acc" }).finish();
			whereStr += "or amount_acc is not null ";
		}else {
			dataSet = dataSet.addFields(new String[] {"0","0"}, new String[] {"amount_acc","sort_acc"});
			payableBillDS.close();
		}
		if(businessRangeStr.indexOf(FinOrgEvaFormListPlugin.BUSINESSRANGE_DISCOUNT)!=-1) {
			dataSet = dataSet.join(drafttradeBillDS, JoinType.LEFT).on("bank", "bank").on("finorgtype","finorgtype")
				.select(dataSet.getRowMeta().getFieldNames(), new String[] { "amount_dis","sort_dis" }).finish();
			whereStr += "or amount_dis is not null ";
		}else {
			dataSet = dataSet.addFields(new String[] {"0","0"}, new String[] {"amount_dis","sort_dis"});
			drafttradeBillDS.close();
		}
		
		// Example: range "02,05" gives "or amount_credit is not null or amount_dis is not null ".
		// Cutting the first two characters leaves a valid condition, so only institutions with
		// data in at least one selected range remain.
		if(whereStr.startsWith("or")) {
			whereStr = whereStr.substring(2, whereStr.length());
		}
		dataSet = dataSet.where(whereStr);
		
		// 银行逐行展示，其他金融机构按类型合并为同一行
		DataSet allBankDs = dataSet.copy().filter("finorgtype = '0'").select(dataSet.getRowMeta().getFieldNames());
		DataSet otherFinDs = dataSet.filter("finorgtype != '0'").select(dataSet.getRowMeta().getFieldNames());
		
		// Sums the amounts per non-bank type. The summed sort columns are placeholders, since
		// addSortToDataSet overwrites every sort column after the union.
		DataSet finSumDataSet = otherFinDs.where(whereStr)
				.groupBy(new String[] { "finorgtype" })
				.sum("amount_set")
				.sum("sort_set")
				.sum("amount_credit")
				.sum("sort_credit")
				.sum("amount_loan")
				.sum("sort_loan")
				.sum("amount_acc")
				.sum("sort_acc")
				.sum("amount_dis")				
				.sum("sort_dis").finish();
		// Non-bank rows get a single-space bank name as a placeholder; the type name replaces it
		// at the end, once the type table is joined.
		finSumDataSet = finSumDataSet.addField("' '","bank");
		// The select puts the columns in the same order as the bank rows, because the union
		// combines the two sets column by column.
		DataSet select = finSumDataSet.select("bank,finorgtype,amount_set,sort_set,amount_credit,sort_credit,amount_loan,sort_loan,amount_acc,sort_acc,amount_dis,sort_dis");
		dataSet = select.union(allBankDs);
		// Each range is ranked separately: order by that amount descending, then number the rows.
		// After all five passes, each row carries its rank for every range.
		dataSet = dataSet.orderBy(new String[]{"amount_set desc"});
		dataSet = addSortToDataSet(dataSet, "sort_set");
		dataSet = dataSet.orderBy(new String[]{"amount_credit desc"});
		dataSet = addSortToDataSet(dataSet, "sort_credit");
		dataSet = dataSet.orderBy(new String[]{"amount_loan desc"});
		dataSet = addSortToDataSet(dataSet, "sort_loan");
		dataSet = dataSet.orderBy(new String[]{"amount_acc desc"});
		dataSet = addSortToDataSet(dataSet, "sort_acc");
		dataSet = dataSet.orderBy(new String[]{"amount_dis desc"});
		dataSet = addSortToDataSet(dataSet, "sort_dis");
		// The final order follows the first selected range in the priority 01, 02, 03, 04, 05.
		// Example: range "03,05" orders by amount_loan. The top cut then keeps that many leading
		// rows.
		if(businessRangeStr.indexOf(FinOrgEvaFormListPlugin.BUSINESSRANGE_SETTLEMENT)!=-1) {
			dataSet = dataSet.orderBy(new String[]{"amount_set desc"});
		}else if(businessRangeStr.indexOf(FinOrgEvaFormListPlugin.BUSINESSRANGE_CREDIT)!=-1) {
			dataSet = dataSet.orderBy(new String[]{"amount_credit desc"});
		}else if(businessRangeStr.indexOf(FinOrgEvaFormListPlugin.BUSINESSRANGE_LOAN)!=-1) {
			dataSet = dataSet.orderBy(new String[]{"amount_loan desc"});
		}else if(businessRangeStr.indexOf(FinOrgEvaFormListPlugin.BUSINESSRANGE_ACCEPTANCE)!=-1) {
			dataSet = dataSet.orderBy(new String[]{"amount_acc desc"});
		}else {
			dataSet = dataSet.orderBy(new String[]{"amount_dis desc"});
		}
		dataSet = dataSet.top(topnum);
		
		// Only enabled institution types supply names. The join is skipped when none exist, and
		// non-bank rows then keep the single-space name.
		QFilter finOrgTypeFilter = new QFilter("enable","=","1");
		DataSet finOrgTypeDs = QueryServiceHelper.queryDataSet("bd_finorgtype", "bd_finorgtype", "type,name typeName",
	        		new QFilter[] {finOrgTypeFilter}, null);
		if(!finOrgTypeDs.copy().isEmpty()) {
			dataSet = dataSet.leftJoin(finOrgTypeDs).on("finorgtype","type")
					.select(dataSet.getRowMeta().getFieldNames(), new String[] { "typeName" }).finish();
			// Non-bank rows take the type name as their bank label, so they show as one category
			// per type in both charts.
			dataSet = dataSet.updateField("bank", "case when finorgtype != '0' then typeName else bank end");
		}
		return dataSet;
	}
	
	/**
	 * 柱状图数据
	 * @param queryDataSet
	 * @param paramMap
	 */
	private void dealChart(DataSet queryDataSet, Map<String, Object> paramMap) {
		String businessRangeStr = (String) paramMap.get("filter_businessrange");
		// Narrows the ranked set to the bank label and the selected amount columns, then copies
		// each row into a map keyed by field name for drawChart.
		DataSet drawChartDataSet = getDrawChartDataSet(queryDataSet,paramMap);
		
	    List<Map<String,Object>> chartDataList = new ArrayList<>(10);

		String[] fieldNames = drawChartDataSet.getRowMeta().getFieldNames();
		// 处理数据
		Map<String, Object> o = null;
		Row row = null;
		while(drawChartDataSet.hasNext()) {
			row = drawChartDataSet.next();
			o = new HashMap<>(16);
			for (String field : fieldNames) {
				o.put(field, row.get(field));
			}
			chartDataList.add(o);
		}
		// The narrowed set is closed once read; the caller still closes the set it came from.
		drawChartDataSet.close();
		drawChart(businessRangeStr,chartDataList);

	}
	
	
	private DataSet getDrawChartDataSet(DataSet queryDataSet,Map<String, Object> paramMap) {
		// The column list always starts with bank and adds each selected range's amount in the
		// order 01 to 05. Unselected ranges' constant columns are left out.
		StringBuilder selectFieldSb = new StringBuilder();
		selectFieldSb.append("bank");
		String businessRangeStr = (String) paramMap.get("filter_businessrange");
		if(businessRangeStr.indexOf(FinOrgEvaFormListPlugin.BUSINESSRANGE_SETTLEMENT)!=-1) {
			selectFieldSb.append(",amount_set");
		}
		if(businessRangeStr.indexOf(FinOrgEvaFormListPlugin.BUSINESSRANGE_CREDIT)!=-1) {
			selectFieldSb.append(",amount_credit");
		}	
		if(businessRangeStr.indexOf(FinOrgEvaFormListPlugin.BUSINESSRANGE_LOAN)!=-1) {
			selectFieldSb.append(",amount_loan");
		}
		if(businessRangeStr.indexOf(FinOrgEvaFormListPlugin.BUSINESSRANGE_ACCEPTANCE)!=-1) {
			selectFieldSb.append(",amount_acc");
		}
		if(businessRangeStr.indexOf(FinOrgEvaFormListPlugin.BUSINESSRANGE_DISCOUNT)!=-1) {
			selectFieldSb.append(",amount_dis");
		}
		
		DataSet drawChartDataSet = queryDataSet.select(selectFieldSb.toString());		
		return drawChartDataSet;
	}

	/**
	 * Looks up the bar-chart control by key on each call; it is used both to draw the chart and to
	 * create its series and axes.
	 */
	private HistogramChart getMainChart() {
		HistogramChart customchart = this.getControl("histogramchartap");
		return customchart;
	}
	
	private void drawChart(String businessRangeStr,List<Map<String,Object>> chartDataList) {
		HistogramChart customchart = getMainChart();
		
		// Clears earlier series before drawing, so repeated queries do not stack old bars on the
		// chart.
		customchart.setMerge(false);
		customchart.clearData();
		customchart.setMargin(Position.right, "110");
		customchart.setShowLegend(true);
		customchart.setLegendPropValue("left", "75%");
		customchart.setLegendPropValue("top", 0);
		customchart.setLegendVertical(false);
		
		// Category labels come from each row's bank value in data-set order. Each series list is
		// built in the same order, so bar values line up with their institution.
		List<String> XData = this.getXData(chartDataList);
		
		Map<Group, List<Object>> YData = this.getYData(businessRangeStr,chartDataList);
		// 创建series
		YData.forEach((group, data) -> {
			this.createBarSeries(group, data);
		});
		
	    // 创建x轴Category
		Axis xAxis = this.createCategoryAxis(ResManager.loadKDString("金融机构", "FinOrgEvaFormListPlugin_8", "tmc-mon-report", new Object[0]), false);
		xAxis.setCategorys(XData);
		// The maximum category index is the label count minus one. Example: 5 institutions give
		// categories 0 to 4.
		xAxis.setMax(XData.size()-1);
		Map<String, Object> axisLabelx = Maps.newHashMap();
		axisLabelx.put("rotate", "0");
		xAxis.setPropValue("axisLabel", axisLabelx);
		//轴线上的数字上显示阴影
		Map<String, Object> xAxisPointer = Maps.newHashMap();
		xAxisPointer.put("show", true);
		xAxisPointer.put("type", "shadow");
		Label xAxisLabel = new Label();
		xAxisLabel.setShow(true);
		xAxisLabel.setBackgroundColor("black");
		xAxisPointer.put("label", xAxisLabel);
		xAxis.setPropValue("axisPointer", xAxisPointer);
		
	    // 创建y轴Value
		Axis yAxis = this.createValueAxis(ResManager.loadKDString("金额(万元)", "FinOrgEvaFormListPlugin_9", "tmc-mon-report", new Object[0]), true);
		Map<String, Object> axisLabel1 = Maps.newHashMap();
		axisLabel1.put("formatter", "{value} ");
		yAxis.setPropValue("axisLabel", axisLabel1);
		// 设置Y轴格式只能为整数
		yAxis.setPropValue("minInterval", 1);
		Map<String, Object> yAxisPointer = Maps.newHashMap();
		yAxisPointer.put("show", true);
		yAxisPointer.put("type", "line");

		Label yAxisLabel = new Label();
		yAxisLabel.setShow(true);
		yAxisLabel.setBackgroundColor("black");
		yAxisPointer.put("label", yAxisLabel);
		Map<String, Object> lineStyle = Maps.newHashMap();
		lineStyle.put("type", "dotted");
		yAxisPointer.put("lineStyle", lineStyle);
		yAxisPointer.put("triggerTooltip", false);
		yAxis.setPropValue("axisPointer", yAxisPointer);
		
		customchart.refresh();
	}
	
	private List<String> getXData(List<Map<String,Object>> chartDataList) {
		// 创建X轴
	    List<String> XData = new ArrayList<>();
	    if(EmptyUtil.isNoEmpty(chartDataList)) {
		    for(int i=0;i<chartDataList.size();i++) {
	    		// Each bank value is cast to String; non-bank rows have the type name or a single
	    		// space here.
	    		String type = (String) chartDataList.get(i).get("bank");
	    		XData.add(type);
	    	}
	    }
		
		return XData;
	}
	
	private Map<Group, List<Object>> getYData(String businessRangeStr,List<Map<String,Object>> chartDataList) {
	    // 创建y轴数据 Key - 业务范围 Value - Y轴Value
		Map<Group, List<Object>> summaryResult = new LinkedHashMap<>();
		if(EmptyUtil.isNoEmpty(chartDataList)) {
			// 国际化
			String settlementStr = ResManager.loadKDString("结算量", "FinOrgEvaFormListPlugin_10", "tmc-mon-report", new Object[0]);
			String creditStr = ResManager.loadKDString("授信额度", "FinOrgEvaFormListPlugin_11", "tmc-mon-report", new Object[0]);
			String loanStr = ResManager.loadKDString("借款额度", "FinOrgEvaFormListPlugin_12", "tmc-mon-report", new Object[0]);
			String acceptanceStr = ResManager.loadKDString("票据承兑额度", "FinOrgEvaFormListPlugin_13", "tmc-mon-report", new Object[0]);
			String discountStr = ResManager.loadKDString("票据贴现额度", "FinOrgEvaFormListPlugin_14", "tmc-mon-report", new Object[0]);
			
			// Each selected range produces one list with exactly one entry per row, so every
			// position matches the category at the same index.
			Object o = "";
			if(businessRangeStr.indexOf(FinOrgEvaFormListPlugin.BUSINESSRANGE_SETTLEMENT)!=-1) {
			
				List<Object> settlementList = new ArrayList<>(10);
				for(int i=0;i<chartDataList.size();i++) {
					o = chartDataList.get(i).get("amount_set");
					if(!EmptyUtil.isEmpty(o)) {
						// Amounts are rounded to 2 decimals, half up. Example: 1234.565 becomes
						// 1234.57.
						settlementList.add(((BigDecimal) o).setScale(2,BigDecimal.ROUND_HALF_UP));
					}else {
						// An empty amount adds null rather than being skipped, so later values do
						// not shift onto the wrong institution.
						settlementList.add(null);
					}
				}
				// The legend name comes from the localized label for the range. Every series is
				// drawn as a bar on axis index 0.
				summaryResult.put(new Group(settlementStr, "#56ffaa", ChartType.bar, 0), settlementList);
			}
			
			if(businessRangeStr.indexOf(FinOrgEvaFormListPlugin.BUSINESSRANGE_CREDIT)!=-1) {
				List<Object> creditList = new ArrayList<>(10);
				for(int i=0;i<chartDataList.size();i++) {
					o = chartDataList.get(i).get("amount_credit");
					if(!EmptyUtil.isEmpty(o)) {
						creditList.add(((BigDecimal) o).setScale(2,BigDecimal.ROUND_HALF_UP));
					}else {
						creditList.add(null);
					}
				}
				summaryResult.put(new Group(creditStr, "#56aaff", ChartType.bar, 0), creditList);
			}
			
			if(businessRangeStr.indexOf(FinOrgEvaFormListPlugin.BUSINESSRANGE_LOAN)!=-1) {
				List<Object> loanList = new ArrayList<>(10);
				for(int i=0;i<chartDataList.size();i++) {
					o = chartDataList.get(i).get("amount_loan");
					if(!EmptyUtil.isEmpty(o)) {
						loanList.add(((BigDecimal) o).setScale(2,BigDecimal.ROUND_HALF_UP));
					}else {
						loanList.add(null);
					}
				}
				summaryResult.put(new Group(loanStr, "#56ffde", ChartType.bar, 0), loanList);
			}
			
			if(businessRangeStr.indexOf(FinOrgEvaFormListPlugin.BUSINESSRANGE_ACCEPTANCE)!=-1) {
				List<Object> acceptanceList = new ArrayList<>(10);
				for(int i=0;i<chartDataList.size();i++) {
					o = chartDataList.get(i).get("amount_acc");
					if(!EmptyUtil.isEmpty(o)) {
						acceptanceList.add(((BigDecimal) o).setScale(2,BigDecimal.ROUND_HALF_UP));
					}else {
						acceptanceList.add(null);
					}
				}
				summaryResult.put(new Group(acceptanceStr, "#56ccff", ChartType.bar, 0), acceptanceList);
			}
			
			if(businessRangeStr.indexOf(FinOrgEvaFormListPlugin.BUSINESSRANGE_DISCOUNT)!=-1) {
				List<Object> discountList = new ArrayList<>(10);
				for(int i=0;i<chartDataList.size();i++) {
					o = chartDataList.get(i).get("amount_dis");
					if(!EmptyUtil.isEmpty(o)) {
						discountList.add(((BigDecimal) o).setScale(2,BigDecimal.ROUND_HALF_UP));
					}else {
						discountList.add(null);
					}
				}
				summaryResult.put(new Group(discountStr, "#56eeff", ChartType.bar, 0), discountList);
			}
			
		}
		return summaryResult;
	}
	
	private void createBarSeries(Group group, List<Object> data) {
		// The series name is the group name, which the legend shows. The value labels sit to the
		// right of each horizontal bar.
		BarSeries barSeries = getMainChart().createBarSeries(group.groupName);
		Label label = new Label();
		//在柱子上显示数据
	    label.setShow(true);
	    label.setPosition(Position.right);
	    barSeries.setLabel(label);
	    barSeries.setBarWidth("10px");

	    barSeries.setColor(group.color);
	    barSeries.setType(group.chartType);
	    barSeries.setAnimationDuration(2000);
	    barSeries.setPropValue("yAxisIndex", group.yAxisIndex);
	    // The values are copied into a Number array; null entries are passed on as null.
	    barSeries.setData(data.toArray(new Number[] {}));
	}
	
	private Axis createCategoryAxis(String name, boolean isX) {
	    // Builds a category axis on either side. The tick interval 0 draws a tick for every
	    // category, so no institution label is skipped.
	    Axis axis=null;
	    if (isX) {
	      axis = getMainChart().createXAxis(name, AxisType.category);
	    }
	    else {
	      axis = getMainChart().createYAxis(name, AxisType.category);
	    }
	    Map<String, Object> axisTick=new HashMap<>();
	    axisTick.put("interval", 0);
	    axis.setPropValue("axisTick", axisTick);
	      
	    setLineColor(axis, "#5F9EA0");
	    
	    return axis;
	}
	
	private void setLineColor(Axis axis, String color) {
	    Map<String, Object> axisLineMap=new HashMap<>();
	    Map<String, Object> lineStyleMap=new HashMap<>();
	    lineStyleMap.put("color", color);
	    axisLineMap.put("lineStyle", lineStyleMap);
	    axis.setPropValue("axisLine", axisLineMap);
	}
	
	private Axis createValueAxis(String name, boolean isX) {
		Axis axis=null;
		// Builds a value axis with dotted light split lines and the shared axis-line colour. It
		// also turns on the chart tooltip, which the bar chart relies on.
		if (isX) axis=getMainChart().createXAxis(name, AxisType.value);

	    else {
	      axis = getMainChart().createYAxis(name, AxisType.value);
	    }
	    Map<String, Object> axisTick=new HashMap<>();
	    axis.setPropValue("axisTick", axisTick);
	    Map<String, Object> splitLine=new HashMap<>();
	    Map<String, Object> lineStyle=new HashMap<>();
	    lineStyle.put("type", "dotted");
	    lineStyle.put("color", "#E2E2E2");
	    splitLine.put("lineStyle", lineStyle);
	    axis.setPropValue("splitLine", splitLine);
	    
	    setLineColor(axis, "#5F9EA0");
	    getMainChart().setShowTooltip(true);
	    return axis;
	}
	
	/**
	 * 饼图
	 * @param drawPieChartDataSet - 待处理数据集
	 */
	private void dealPieChart(DataSet drawPieChartDataSet, Map<String, Object> paramMap) {
	    // Copies each row into an array by column position. drawPieChart relies on the order
	    // amount then bank that getPieChartDataSet selected.
	    List<Object[]> chartDataList = new ArrayList<>(10);

	    // 处理数据
		Object[] o = null;
		Row row = null;
		while(drawPieChartDataSet.hasNext()) {
			row = drawPieChartDataSet.next();
			o = new Object[row.size()];
			for(int i=0;i<row.size();i++) {
				o[i]=row.get(i);
			}
			chartDataList.add(o);
		}
		drawPieChartDataSet.close();
		drawPieChart(chartDataList);
	}
	
	private void drawPieChart(List<Object[]> chartDataList) {
		// An empty list leaves the pie chart untouched. afterQuery already hides the pie chart
		// when the data set has no rows.
		if(!EmptyUtil.isEmpty(chartDataList)) {
		    ItemValue[] items = new ItemValue[chartDataList.size()];
			ItemValue tempValue = null;
			// 名称
			String name = null;
			// 金额
			BigDecimal number = null;
			
			for(int i=0;i<chartDataList.size();i++) {
		          // The amount is never null here, because the pie expression starts from 0 and
		          // replaces each null range amount with 0.
		          number = (BigDecimal)chartDataList.get(i)[0];
		          name = (String)chartDataList.get(i)[1];
		          // Slice values are rounded to 6 decimals, half up. Example: the slice at index
		          // 17 reuses colors[0].
		          tempValue = new ItemValue(name, number.setScale(6, BigDecimal.ROUND_HALF_UP), colors[i%colors.length]);
		          items[i] = tempValue;
			}
		    PieChart pieChart = this.getControl("piechartap");
			pieChart.clearData();
			pieChart.setShowTooltip(true);
			pieChart.setShowLegend(true);
		    // A single unnamed series with radius 0% to 50% draws a full pie rather than a ring.
		    PieSeries series = pieChart.createPieSeries("");
		    series.setData(items);
		    series.setRadius("0%", "50%");
		    // The tooltip shows the slice name and its percentage of the total.
		    pieChart.addTooltip("formatter", "{b0}: {d0}%");
		    pieChart.setLegendPropValue("orient", "vertical");
		    pieChart.setLegendPropValue("x", "right");
		    pieChart.refresh();
		}
	}
	
	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		// 获取过滤条件
		FilterInfo filterInfo = queryParam.getFilter();
		// Validation runs only when a filter is present. A null filter goes straight to the parent
		// check.
		if (filterInfo != null) {
			// The org filter is expanded into the query parameter before the checks, so the later
			// query sees real organisation ids even when validation fails.
			initToOrgIds(queryParam);
			Map<String,Object> paramMap =  ReportCommonHelper.transQueryParam(queryParam);
			FormShowParameter parameter = this.getView().getFormShowParameter();
			paramMap.put("formid", parameter.getFormId());
			paramMap.put("appid", parameter.getAppId());
			
			//统计期条件
			String filterStaperiod = (String) paramMap.get("filter_staperiod");
			if(EmptyUtil.isEmpty(filterStaperiod)) {
				this.getView().showTipNotification(ResManager.loadKDString("统计周期条件不能为空。", "FinOrgEvaFormListPlugin_16", "tmc-mon-report", new Object[0]));
				return false;
			}else if(StringUtils.equals(StatisCycleEnum.CONSTOM.getCode(), filterStaperiod)) {
				// Both dates are required only for the custom cycle; other cycles supply their own
				// range.
				Date bookStartDate = (Date) paramMap.get("filter_perioddate_startdate");// 账期查询范围：开始日期
				Date bookEndDate = (Date) paramMap.get("filter_perioddate_enddate");// 账期查询范围：结束日期
				
				if(EmptyUtil.isEmpty(bookStartDate) || EmptyUtil.isEmpty(bookEndDate)) {
					this.getView().showTipNotification(ResManager.loadKDString("起止日期条件不能为空。", "FinOrgEvaFormListPlugin_17", "tmc-mon-report", new Object[0]));
					return false;
				}
			}
			
			//业务范围条件
			String filterBusinessRange = (String) paramMap.get("filter_businessrange");
			if(EmptyUtil.isEmpty(filterBusinessRange)) {
				this.getView().showTipNotification(ResManager.loadKDString("业务范围条件不能为空。", "FinOrgEvaFormListPlugin_18", "tmc-mon-report", new Object[0]));
				return false;
			}
			
			//查询条件时，统计币种不为空
			DynamicObject filterRepcurrency = (DynamicObject)paramMap.get("filter_statcurrency");
			if (EmptyUtil.isEmpty(filterRepcurrency)) {
				this.getView().showTipNotification(ResManager.loadKDString("统计币种不能为空。", "FinOrgEvaFormListPlugin_19", "tmc-mon-report", new Object[0]));
				return false;
			}
			//汇率表条件验证
			DynamicObject exRateTable = (DynamicObject) this.getModel().getValue("exratetable");
			if(exRateTable == null) {
				this.getView().showTipNotification(ResManager.loadKDString("汇率表条件不能为空。", "AccountMoneyFormPlugin_2", "tmc-mon-report", new Object[0]), 3000);
				return false;
			}
		}
		// The parent check runs only after all of the checks above pass.
		return super.verifyQuery(queryParam);
	}
	/**
	 * 得到绘制组件所需的准备好的数据集
	 * @param paramMap
	 * @return
	 */
	private DataSet getDataSet(Map<String, Object> paramMap) {

		// 银行流水
		QFilter[] bankJournalFilters = FinOrgEvaService.initBankJournalQFilter(paramMap);
		// Each query reads only the currency column, so the five results share one column and can
		// be unioned in sequence.
		DataSet bankJournalDS = QueryServiceHelper.queryDataSet("cas_bankjournal", "cas_bankjournal", "currency",
        		bankJournalFilters, null);
		
		// 授信额度
		QFilter[] creditLimitFilters = FinOrgEvaService.initCreditLimitQFilter(paramMap);
		DataSet creditLimitDS = QueryServiceHelper.queryDataSet("creditlimit", "cfm_creditlimit", "currency",
        		creditLimitFilters, null);
		
		// 借款 
		QFilter[] loanFilters = FinOrgEvaService.initLoanQFilter(paramMap);
		DataSet loanDS = QueryServiceHelper.queryDataSet("loancontractbill", "cfm_loancontractbill", "currency",
        		loanFilters, null);
		
		// 承兑
		QFilter[] payableBillFilters = FinOrgEvaService.initPayableBillQFilter(paramMap);
		DataSet payableBillDS = QueryServiceHelper.queryDataSet("payablebill", "cdm_payablebill", "currency",
        		payableBillFilters, null);
		
		// 贴现
		QFilter[] drafttradeBillFilters = FinOrgEvaService.initDrafttradeBillQFilter(paramMap);
		DataSet drafttradeBillDS = QueryServiceHelper.queryDataSet("drafttradebill", "cdm_drafttradebill", "currency",
				drafttradeBillFilters, null);
		// The union puts the currency rows of all five sources into one data set, with bank
		// journal first.
		DataSet dataSet = bankJournalDS.union(creditLimitDS)
				.union(loanDS)
				.union(payableBillDS)
				.union(drafttradeBillDS);
		return dataSet;
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String key = e.getProperty().getName();
		// Changing the top count reruns the search at once, so the charts show the new cut without
		// a separate search.
		if("filter_topnum".equals(key)) {
			ReportFilter rptFilter = getControl("reportfilterap");
			if (!EmptyUtil.isEmpty(rptFilter)) {
				rptFilter.search();
			}
		}
	}
	
	private void initToOrgIds(ReportQueryParam queryParam) {
        // Other query ways, and an empty selection, leave the org filter item as it is.
        String queryWay = (String)this.getModel().getValue("filter_queryway");
        if("org".equalsIgnoreCase(queryWay)) {
            DynamicObjectCollection orgs = (DynamicObjectCollection)this.getModel().getValue("filter_org");
            if(EmptyUtil.isNoEmpty(orgs)) {
            	// 组装主体
                List<Object> orgIds = orgs.stream().map(v -> v.getDynamicObject("fbasedataid").getPkValue())
                        .collect(Collectors.toList());
                // Each selected row's referenced base data is reduced to its primary key, and the
                // filter item gets that list instead of the row objects.
                queryParam.getFilter().getFilterItem("filter_org").setValue(orgIds);
            }
        }else if("orgview".equalsIgnoreCase(queryWay)) {
        	DynamicObject orgViewDo = (DynamicObject)this.getModel().getValue("filter_orgview");
        	if(EmptyUtil.isNoEmpty(orgViewDo)) {
        		// The organisation view is expanded to its org ids through TmcOrgDataHelper, and
        		// that list becomes the org filter value.
        		List<Long> orgIds = TmcOrgDataHelper.getOrgIds(orgViewDo.getLong("id"));
        		logger.info("orgids : {} ", orgIds);
        		queryParam.getFilter().getFilterItem("filter_org").setValue(orgIds);
        	}
        }
    }
	
	
	/**
	 * 业务范围
	 * 	01-结算量
	 */
	private static String BUSINESSRANGE_SETTLEMENT = "01";
	/**
	 * 业务范围
	 * 	02-授信额度
	 */
	private static String BUSINESSRANGE_CREDIT = "02";
	/**
	 * 业务范围
	 * 	03-借款额度
	 */
	private static String BUSINESSRANGE_LOAN = "03";
	/**
	 * 业务范围
	 * 	04-票据承兑额度
	 */
	private static String BUSINESSRANGE_ACCEPTANCE = "04";
	/**
	 * 业务范围
	 * 	05-票据贴现额度
	 */
	private static String BUSINESSRANGE_DISCOUNT = "05";
	
	/**
	 * Holds how one series is drawn: legend name, colour, chart type and value-axis index.
	 * getYData uses it as the key for each range's values. It has no equals or hashCode, so keys
	 * compare by identity.
	 */
	static class Group {

	    /**
	     * Shown as the series name and legend entry.
	     */
	    private String     groupName;

	    private String     color;

	    private ChartType  chartType;

	    /**
	     * Passed to the series as yAxisIndex; every series built here uses 0.
	     */
	    private Integer    yAxisIndex;

	    public Group(String groupName, String color, ChartType chartType, Integer yAxisIndex) {

	      this.groupName = groupName;
	      this.color = color;
	      this.chartType = chartType;
	      this.yAxisIndex = yAxisIndex;
	    }
	}
	
}
