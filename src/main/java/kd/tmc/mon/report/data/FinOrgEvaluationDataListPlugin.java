/*
 * Builds a financial-institution ranking report. It merges the query parameters and uses the
 * service layer to fetch per-business amount and rank datasets. The datasets for the businesses
 * chosen in filter_businessrange are left-joined onto the distinct bank/type pairs. Banks
 * (finorgtype '0') are ranked one by one, while every other institution type is summed into a
 * single row. Each rank column is renumbered by its amount, and the rows are ordered by the first
 * chosen business, cut to the top N, tagged with the report currency, and non-bank rows are
 * relabelled with their type name.
 */
package kd.tmc.mon.report.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.report.data.AbstractTmcListDataPlugin;
import kd.tmc.mon.report.helper.ReportCommonHelper;
import kd.tmc.mon.report.service.FinOrgEvaService;

public class FinOrgEvaluationDataListPlugin extends AbstractTmcListDataPlugin {

    @Override
    public DataSet query(ReportQueryParam param, Object ext) throws Throwable {
        // 查询参数
        Map<String, Object> paramMap = ReportCommonHelper.transQueryParam(param);
        // Custom parameters are added after the translated ones, so a custom value replaces a
        // translated value under the same key.
        paramMap.putAll(param.getCustomParam());

        // 获取查询结果
        DataSet resultDataSet = getQueryDataSet(paramMap);

        return resultDataSet;
    }

    private DataSet getQueryDataSet(Map<String, Object> paramMap){
        String businessRangeStr = (String) paramMap.get("filter_businessrange");
        // filter_topnum must hold a numeric string, or Integer.parseInt throws
        // NumberFormatException.
        int topnum = Integer.parseInt((String) paramMap.get("filter_topnum"));

        // The account-bank and all-bank sets are each passed on as copies, so the originals stay
        // usable for the later joins and grouping.
        DataSet acctBankDS = FinOrgEvaService.getAcctBankDataSet(paramMap);
        DataSet allBankDS = FinOrgEvaService.getAllBankDataSet();

        /** 流水数据 */
        DataSet bankJournalDataSet = FinOrgEvaService.getBankJournalDataSet(paramMap,acctBankDS.copy());
        /** 授信 */
        QFilter[] creditLimitFilters = FinOrgEvaService.initCreditLimitQFilter(paramMap);
        DataSet creditLimitDataSet = FinOrgEvaService.getCreditLimitDataSet(creditLimitFilters, paramMap, allBankDS.copy());
        /** 银行借款 */
        QFilter[]  loanFilters = FinOrgEvaService.initLoanQFilter(paramMap);
        DataSet loanDataSet = FinOrgEvaService.getLoanDataSet(loanFilters,paramMap, allBankDS.copy());
        /** 结算业务 付款 */
        QFilter[] payableBillFilters = FinOrgEvaService.initPayableBillQFilter(paramMap);
        DataSet payableBillDataSet = FinOrgEvaService.getPayableBillDataSet(payableBillFilters, paramMap,acctBankDS.copy());
        /** 票据贴现 */
        QFilter[] drafttradeBillFilters = FinOrgEvaService.initDrafttradeBillQFilter(paramMap);
        DataSet drafttradeBillDataSet = FinOrgEvaService.getDrafttradeBillDataSet(drafttradeBillFilters, paramMap,acctBankDS.copy());

        // A groupBy with no aggregates leaves one row per distinct bank/finorgtype pair, which
        // serves as the base for every business join.
        DataSet dataSet = allBankDS.copy().groupBy(new String[] { "bank","finorgtype" }).finish();

        String whereStr = "";
        // indexOf matches codes anywhere in the range string, so a range such as "01,03" adds both
        // the settlement and the loan columns.
        if(businessRangeStr.indexOf("01") != -1){
            dataSet = dataSet.join(bankJournalDataSet, JoinType.LEFT)
                    .on("bank", "bank")
                    .on("finorgtype", "finorgtype")
                    .select(dataSet.getRowMeta().getFieldNames(), new String[] { "amount_set","sort_set"})
                    .finish();
            // Only this first term has no "or" prefix; each later selected business appends "or
            // <amount> is not null", so a row survives if any selected business has data for it.
            whereStr = whereStr + "amount_set is not null ";
        }else {
            // Unselected businesses get constant zero columns, so every branch ends with the same
            // twelve columns that the later union and sums rely on.
            dataSet = dataSet.addFields(new String[] { "0","0"}, new String[] { "amount_set","sort_set"});
        }

        if(businessRangeStr.indexOf("02") != -1){
            dataSet = dataSet.join(creditLimitDataSet, JoinType.LEFT)
                    .on("bank", "bank")
                    .on("finorgtype", "finorgtype")
                    .select(dataSet.getRowMeta().getFieldNames(), new String[] { "amount_credit","sort_credit"})
                    .finish();
            whereStr = whereStr + "or amount_credit is not null ";
        }else {
            dataSet = dataSet.addFields(new String[] { "0","0"}, new String[] { "amount_credit","sort_credit"});
        }

        if(businessRangeStr.indexOf("03") != -1){
            dataSet = dataSet.join(loanDataSet, JoinType.LEFT)
                    .on("bank", "bank")
                    .on("finorgtype", "finorgtype")
                    .select(dataSet.getRowMeta().getFieldNames(), new String[] { "amount_loan","sort_loan"})
                    .finish();
            whereStr = whereStr + "or amount_loan is not null ";
        } else {
            dataSet = dataSet.addFields(new String[] { "0","0"}, new String[] { "amount_loan","sort_loan"});
        }

        if(businessRangeStr.indexOf("04") != -1){
            dataSet = dataSet.join(payableBillDataSet, JoinType.LEFT)
                    .on("bank", "bank")
                    .on("finorgtype", "finorgtype")
                    .select(dataSet.getRowMeta().getFieldNames(), new String[] { "amount_acc","sort_acc"})
                    .finish();
            whereStr = whereStr + "or amount_acc is not null ";
        } else {
            dataSet = dataSet.addFields(new String[] { "0","0"}, new String[] { "amount_acc","sort_acc"});
        }

        if(businessRangeStr.indexOf("05") != -1){
            dataSet = dataSet.join(drafttradeBillDataSet, JoinType.LEFT)
                    .on("bank", "bank")
                    .on("finorgtype", "finorgtype")
                    .select(dataSet.getRowMeta().getFieldNames(), new String[] { "amount_dis","sort_dis"})
                    .finish();
            whereStr = whereStr + "or amount_dis is not null ";
        } else {
            dataSet = dataSet.addFields(new String[] { "0","0"}, new String[] { "amount_dis","sort_dis"});
        }

        // If settlement is unselected, the clause starts with "or". For example, a range of
        // "02,03" yields "or amount_credit is not null or amount_loan ...", which is stripped here
        // to " amount_credit is not null or ...".
        if (whereStr.startsWith("or")){
            whereStr = whereStr.substring(2,whereStr.length());
        }

        dataSet = dataSet.where(whereStr);

        /** 银行 逐个参与排名 */
        DataSet allBankDs = dataSet.copy().filter("finorgtype = '0'").select(dataSet.getRowMeta().getFieldNames());
        /** 其他金融机构 按 finorgtype 汇总为一级 进行排名 */
        DataSet otherFinDs = dataSet.filter("finorgtype != '0'").select(dataSet.getRowMeta().getFieldNames());
        /** 按金融机构类型汇总 */
        DataSet finSumDataSet = otherFinDs.where(whereStr).groupBy(new String[] {"finorgtype"}).sum("amount_set").sum("sort_set").sum("amount_credit").sum("sort_credit").sum("amount_loan").sum("sort_loan").sum("amount_acc").sum("sort_acc").sum("amount_dis").sum("sort_dis").finish();
        // This is a placeholder bank value, which is replaced by the type name at the end.
        finSumDataSet = finSumDataSet.addField("' '", "bank");
        // The column order is restated to match allBankDs so that the union lines up field by
        // field.
        DataSet select = finSumDataSet.select("bank,finorgtype,amount_set,sort_set,amount_credit,sort_credit,amount_loan,sort_loan,amount_acc,sort_acc,amount_dis,sort_dis");
        dataSet = select.union(allBankDs);

        // Each business is ordered by descending amount, and its rank column is then overwritten
        // with the row position. For example, amounts 500, 300 and 100 get ranks 1, 2 and 3. Equal
        // amounts still receive distinct, consecutive ranks.
        dataSet = dataSet.orderBy(new String[] {"amount_set desc"});
        dataSet = addSortToDataSet(dataSet,"sort_set");
        dataSet = dataSet.orderBy(new String[] {"amount_credit desc"});
        dataSet = addSortToDataSet(dataSet,"sort_credit");
        dataSet = dataSet.orderBy(new String[] {"amount_loan desc"});
        dataSet = addSortToDataSet(dataSet,"sort_loan");
        dataSet = dataSet.orderBy(new String[] {"amount_acc desc"});
        dataSet = addSortToDataSet(dataSet,"sort_acc");
        dataSet = dataSet.orderBy(new String[] {"amount_dis desc"});
        dataSet = addSortToDataSet(dataSet,"sort_dis");
        List<String> sortBy = new ArrayList<>(5);
        // Only one rank decides the final order, using the fixed priority 01, 02, 03, 04 and
        // otherwise 05. For example, "03,05" orders by sort_loan.
        if(businessRangeStr.indexOf("01") != -1){
            sortBy.add("sort_set asc");
        } else if (businessRangeStr.indexOf("02") != -1){
            sortBy.add("sort_credit asc");
        } else if(businessRangeStr.indexOf("03") != -1){
            sortBy.add("sort_loan asc");
        } else if(businessRangeStr.indexOf("04") != -1){
            sortBy.add("sort_acc asc");
        } else {
            sortBy.add("sort_dis asc");
        }
        dataSet = dataSet.orderBy(sortBy.toArray(new String[0]));
        // This keeps the first topnum rows of that order.
        dataSet = dataSet.top(topnum);

        // filter_statcurrency must be a DynamicObject. Its id is added to every row as
        // currency_rpt.
        String currency_rpt = ((DynamicObject)paramMap.get("filter_statcurrency")).getString("id");
        dataSet = dataSet.addField(currency_rpt,"currency_rpt");
        /** 更新其他组织类型名称 */
        QFilter finOrgTypeFilter = new QFilter("enable", "=", "1");
        // This reads the enabled institution types, mapping each type code to its display name.
        DataSet finOrgTypeDs = QueryServiceHelper.queryDataSet("bd_finorgtype","bd_finorgtype",
                "type,name typeName",new QFilter[] { finOrgTypeFilter },null);

        // isEmpty is checked on a copy so that finOrgTypeDs is still intact for the join.
        if (!finOrgTypeDs.copy().isEmpty()){
            dataSet = dataSet.leftJoin(finOrgTypeDs).on("finorgtype","type").select(dataSet.getRowMeta().getFieldNames(),new String[]{"typeName"}).finish();
            // Aggregated non-bank rows show their type name in the bank column; bank rows keep
            // their bank value.
            dataSet = dataSet.updateField("bank", "case when finorgtype != '0' then typeName else bank end");
        }
        return dataSet;
    }

    /**
     * Rebuilds the dataset row by row with the same row meta, writing the 1-based position of each
     * row into the sortKey column and copying every other field. The input is consumed by
     * hasNext/next, so callers use only the returned set. An empty input gives an empty set.
     */
    public DataSet addSortToDataSet(DataSet dataSet , String sortKey) {
        Algo algo = Algo.create("addSort");
        DataSetBuilder datasetBuilder = algo.createDataSetBuilder(dataSet.getRowMeta());
        int i = 1;
        while (dataSet.hasNext()) {
            Object[] rowData = new Object[dataSet.getRowMeta().getFieldCount()];
            Field[] fields = dataSet.getRowMeta().getFields();
            Row row = dataSet.next();
            for (int j = 0; j < fields.length; j++) {
                // The alias match ignores case. If no field matches sortKey, the rows are copied
                // unchanged.
                if (fields[j].getAlias().equalsIgnoreCase(sortKey)) {
                    rowData[j] = i;
                } else {
                    rowData[j] = row.get(j);
                }
            }
            i += 1;
            datasetBuilder.append(rowData);
        }
        dataSet = datasetBuilder.build();
        return dataSet;
    }
}
