/*
 * Feeds the cached result of the parent report page to a Qing analysis view. The column list is
 * derived from the cached row metadata. getData pages through the same cached rows and maps each
 * row into an array ordered like those columns. getDataSet supplies a data set from the same
 * cache, or an empty one-column placeholder. Every lookup is keyed on the parent page id and the
 * "reportlistap" list control, so rows appear only after the report has run and cached its result.
 */
package kd.tmc.mon.report.qing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.IQingDataProvider;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportTaskResult;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.report.qing.data.AbstractQingAnlsDataPlugin;

public class FinCostCalQingAnlsDataPlugin extends AbstractQingAnlsDataPlugin implements IQingDataProvider {

	/**
	 * Each entry is {field name, localized caption, Qing field type number, false}. The three text
	 * dimensions are added only when the row metadata contains them, in row-metadata order, and
	 * the five measures are always appended after them.
	 */
	protected List<Object[]> getColumnItems() {					 //创建字段
		List<Object[]> field = new LinkedList<>();
		CachedDataSet cDS = getCachedDataSet();
		// Without a cache the placeholder from getDataSet(null) is used, whose only field is
		// orgname, so the result has six columns: orgname plus the five measures.
		RowMeta rm = cDS == null ? getDataSet(null).getRowMeta() : cDS.getRowMeta();
		List<String> fields =  Arrays.asList(rm.getFieldNames()).stream().collect(Collectors.toList());
		for (String fname : fields) {
			if(fname.equals("textcreditor")) {
				field.add(new Object[] { "textcreditor", ResManager.loadKDString("债权人", "FinCostCalQingAnlsDataPlugin_0", "tmc-mon-report", new Object[0]), QingFieldType.String.toNumber(), false });
			}
			if(fname.equals("orgname")) {
				field.add(new Object[] { "orgname", ResManager.loadKDString("借款组织", "FinCostCalQingAnlsDataPlugin_1", "tmc-mon-report", new Object[0]), QingFieldType.String.toNumber(), false });
			}
			if(fname.equals("currencyname")) {
				field.add(new Object[] { "currencyname", ResManager.loadKDString("币种", "LetterCreditFormListPlugin_8", "tmc-mon-report", new Object[0]), QingFieldType.String.toNumber(), false });
			}
		}
		 // The measures are declared with the string field type like the dimensions, so getData
		 // never applies its date conversion to them.
		 field.add(new Object[] { "daybalance", ResManager.loadKDString("平均每日余额", "FinCostCalQingAnlsDataPlugin_2", "tmc-mon-report", new Object[0]), QingFieldType.String.toNumber(),false });
		 field.add(new Object[] { "days", ResManager.loadKDString("天数", "FinCostCalQingAnlsDataPlugin_3", "tmc-mon-report", new Object[0]), QingFieldType.String.toNumber(), false });
		 field.add(new Object[] { "totalinstamt", ResManager.loadKDString("利息总额", "FinCostCalQingAnlsDataPlugin_4", "tmc-mon-report", new Object[0]), QingFieldType.String.toNumber(),false });
		 field.add(new Object[] { "avedayinst", ResManager.loadKDString("平均每日利息", "FinCostCalQingAnlsDataPlugin_5", "tmc-mon-report", new Object[0]), QingFieldType.String.toNumber(), false });
		 field.add(new Object[] { "averate", ResManager.loadKDString("平均日利率（‰）", "FinCostCalQingAnlsDataPlugin_6", "tmc-mon-report", new Object[0]), QingFieldType.String.toNumber(), false });
		 return field;
	}

	/**
	 * The map argument is not read; the result depends only on the cache entry for the parent
	 * page.
	 */
	protected DataSet getDataSet(Map<String, Object> map) {
		String rptPageId = getView().getFormShowParameter().getParentPageId();
		ReportTaskResult reportTaskResult = ReportCacheManager.getInstance().getCache().getReportTaskResult(rptPageId, "reportlistap"); // 从缓存中获取报表数据
		if (reportTaskResult != null) {
			reportTaskResult.getRowCount();
			return Algo.getCacheDataSet(reportTaskResult.getResultId()).toDataSet(Algo.create("myalgo"), false);
		} 
		// Builds an empty data set with one string column named orgname, so callers still get row
		// metadata when nothing is cached.
		RowMeta rowMeta = new RowMeta(new String[]{"orgname"}, new DataType[]{DataType.StringType});
		return Algo.create("cfm_loanbill_repay_cal").createDataSetBuilder(rowMeta).build();
	}

	/**
	 * Looks up the result cached under the parent page id and the "reportlistap" list control,
	 * or null when nothing is cached there.
	 */
	private CachedDataSet getCachedDataSet() {
		String pPageId = getView().getFormShowParameter().getParentPageId();
		ReportTaskResult reportTaskResult = ReportCacheManager.getInstance().getCache().getReportTaskResult(pPageId, "reportlistap"); // 从缓存中获取报表数据
		CachedDataSet cacheDataSet = reportTaskResult == null ? null : Algo.getCacheDataSet(reportTaskResult.getResultId());
		return cacheDataSet;
	}

	/**
	 * start is treated as 1-based: start=1 and limit=50 over 120 cached rows fetches list indexes
	 * 0 to 49, while start=121 yields no rows.
	 */
	public QingData getData(String qingPageId, int start, int limit) {
		QingData qingData = new QingData();
		qingData.setDataindex(createDataIndex());
		List<Object[]> data = new LinkedList<>();
		CachedDataSet cacheDataSet = getCachedDataSet();
		int rowCount = cacheDataSet == null ? 0 : cacheDataSet.getRowCount();
		List<Row> list = null;
		// A missing cache gives rowCount 0, so any positive start takes the empty branch.
		if (start > rowCount) {
			list = new ArrayList<>(0);
		} else {
			list = cacheDataSet.getList(start - 1, limit);
		}
		if (!EmptyUtil.isEmpty(list)) {
			Iterator<Row> it = list.iterator();
			while(it.hasNext()) {
				Row rs = it.next();
				// The column definitions are rebuilt for each row, and their order fixes the
				// position of each value in the output array.
				List<Object[]> cols = getColumnItems();
				Object[] row = new Object[cols.size()];
				for (int index = 0; index < cols.size(); index++) {
					Object[] column = cols.get(index);
					String field = (String) column[0];
					 Object value = rs.get(field);
					 // Date-typed columns are sent as epoch milliseconds, while null values skip
					 // this step and go straight to translateCellDisplay.
					 if ((value != null) && (QingFieldType.Date.toNumber() == (Integer) column[2])) {
						 Date date = (Date) rs.get(field);
						 value = date.getTime();
					}
					 value = translateCellDisplay(field, value, rs);
					 row[index] = value;
				}
				data.add(row);
			}
		}
		qingData.setRows(data);
		return qingData;
	}
}
