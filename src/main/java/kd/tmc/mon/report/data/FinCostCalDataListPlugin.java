package kd.tmc.mon.report.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.enums.FeeSourceEnum;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.model.interest.IntBillInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.report.data.AbstractTmcTreeReportDataPlugin;
import kd.tmc.mon.report.helper.MonReportHelper;
import kd.tmc.mon.report.helper.costcalbean.LoanCalResult;
import kd.tmc.mon.report.helper.costcalbean.LoanInfo;
import kd.tmc.mon.report.helper.costcalbean.RepayInfo;

import org.apache.commons.lang3.RandomUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 资金成本计算报表
 */
public class FinCostCalDataListPlugin extends AbstractTmcTreeReportDataPlugin {

    private static final Log logger = LogFactory.getLog(FinCostCalDataListPlugin.class);
    /**
     * The cfm, bdim and fl constants are the source keys looked for in the filter_data selection;
     * sl and bond are passed as the type argument to the MonReportHelper filter builders, and
     * repayAmount also compares them with each row's loantype.
     */
    private static final String LOANTYPE_CFM = "cfm";
    private static final String LOANTYPE_SL = "sl";//银团
    private static final String LOANTYPE_BOND = "bond";
    private static final String LOANTYPE_BDIM = "bdim";
    private static final String LOANTYPE_FL = "fl";
    /**
     * Statistic dimension from filter_statdim, set by queryDataSet and read afterwards by
     * groupFields, getColumns, sumNameField, isNeedOrgTree and reDealResultDataSet.
     */
    private String statdim;
    /**
     * One row per bill: entryid and the creditor fallback both reuse the bill id, and radio is the
     * constant 1. The expiry is the renewal expiry when one exists. All three field lists must
     * give the same aliases in the same order, because getLoanBillDs unions their results.
     */
    private static final String LOAN_FIELDS = "id,org,org.name orgname,currency,currency.name currencyname,"
            + "startloanrate as loanrate,bizdate,loantype,creditortype,id entryid,"
            + "case when creditor >0  then creditor else id end as creditor,"
            + "textcreditor,drawamount, 1 radio,"
            + "case when renewalexpiredate is null then expiredate else renewalexpiredate end expiredate,cleardate";
    /**
     * One row per syndicate bank entry: drawamount becomes the bank's share and radio is that
     * share over the bill's draw amount, so a share of 300 in a 1000 draw gives 0.3.
     */
    private static final String SL_FIELDS = "id,org,org.name orgname,currency,currency.name currencyname,"
            + "startloanrate as loanrate,bizdate,loantype,creditortype,"
            + "banksyndicate_entry.id entryid,case when banksyndicate_entry.e_bank >0  then banksyndicate_entry.e_bank else banksyndicate_entry.id end as creditor,"
            + "banksyndicate_entry.e_bank.name textcreditor,banksyndicate_entry.e_shareamount drawamount,banksyndicate_entry.e_shareamount/drawamount radio,"
            + "case when renewalexpiredate is null then expiredate else renewalexpiredate end expiredate,cleardate";
    /**
     * One row per bond investor entry, with the investor type as creditortype, the invested amount
     * as drawamount and radio as invested amount over the bill's draw amount.
     */
    private static final String BOND_FIELDS = "id,org,org.name orgname,currency,currency.name currencyname,"
            + "startloanrate as loanrate,bizdate,loantype,"
            + "investor_entry.e_investortype as creditortype,investor_entry.id entryid,"
            + "case when investor_entry.e_investorid >0 then investor_entry.e_investorid else investor_entry.id end as creditor,"
            + "investor_entry.e_investorname textcreditor,investor_entry.e_investamount drawamount,investor_entry.e_investamount/drawamount radio,"
            + "case when renewalexpiredate is null then expiredate else renewalexpiredate end expiredate,cleardate";
    /**
     * Grouping columns chosen by groupByStatdimAndCalSum; stays unset until that method has run.
     */
    private String[] groupFields;

    /**
     * Returns the grouped report rows, or, when no bill row survives, an empty dataset with only
     * an orgname column, so later steps still receive a dataset rather than null.
     */
    public DataSet queryDataSet(ReportQueryParam queryParam) {
        Map<String, Object> paramMap = transQueryParam(queryParam);
        statdim = (String) paramMap.get("filter_statdim");
        DataSet dataSet = getBillDataSet(paramMap);
        if (null != dataSet && !dataSet.isEmpty()) {
            return groupByStatdimAndCalSum(dataSet);
        }

        RowMeta rowMeta = new RowMeta(new String[]{"orgname"}, new DataType[]{DataType.StringType});
        return Algo.create("cfm_loanbill_repay_cal").createDataSetBuilder(rowMeta).build();
    }

    /**
     * 汇率转换后，平铺展示时按分组字段汇总金额
     */

    @Override
    protected DataSet addExchangeRateAndCurrencyUnit(DataSet bizDataSet, Map<String, Object> paramMap) {
        // For the tile display the converted amounts are summed again by the same grouping
        // columns; currency is dropped from the key unless the dimension is currency, so amounts
        // in different currencies, already converted, merge into one row per remaining key.
        DataSet dataSet = super.addExchangeRateAndCurrencyUnit(bizDataSet, paramMap);
        String showType = (String) paramMap.get("filter_showttype");
        if ("tile".equals(showType)) {
            String[] groupFields = this.groupFields;
            if (!"currency".equals(statdim)) {
                groupFields = Arrays.stream(this.groupFields).filter(e -> !"currency".equals(e)).toArray(String[]::new);
            }
            dataSet = dataSet.groupBy(groupFields).sum("daybalance_report")
                .sum("totalinstamt_report").sum("feeamt_report")
                .sum("compamt_report").finish();
        }
        return dataSet;
    }

    /**
     * 按债权人统计时不添加合计
     */

    @Override
    protected DataSet addSumRowDataSet(DataSet bizDs, Map<String, Object> paramMap) {
        // Reads the dimension from the parameters rather than the statdim field, giving the same
        // result as long as both come from the same query.
        String statdim = (String) paramMap.get("filter_statdim");
        if ("textcreditor".equals(statdim)) {
            return bizDs;
        }
        return super.addSumRowDataSet(bizDs, paramMap);
    }

    /**
     * 按债权人统计时不添加小计
     */

    @Override
    protected DataSet addSubRowDataSet(DataSet bizDs, Map<String, Object> paramMap) {
        String statdim = (String) paramMap.get("filter_statdim");
        if ("textcreditor".equals(statdim)) {
            return bizDs;
        }
        return super.addSubRowDataSet(bizDs, paramMap);
    }

    /**
     * Reshapes the final result. For the creditor dimension the tree columns made by the framework
     * are dropped first and rebuilt by dealCreditDataSet. calOtherAveInfo must run before the
     * rename below, because it reads the _report column names.
     */
    public DataSet reDealResultDataSet(DataSet dataSet, ReportQueryParam queryParam) {
        if (EmptyUtil.isEmpty(dataSet) || dataSet.isEmpty()) return dataSet;
        Map<String, Object> paramMap = transQueryParam(queryParam);
        if ("textcreditor".equals(statdim)) {
            dataSet = dealCreditDataSet(dataSet.removeFields("sumlevel","statcurrency","rowid", "pid", "level"), paramMap);
        }
        dataSet = calOtherAveInfo(dataSet, paramMap);
        // The converted _report amounts and statcurrency are moved back under their plain names
        // and tarcurrency, which is what comprate below refers to.
        List<String> excludeProps = Arrays.asList("daybalance_report", "totalinstamt_report","statcurrency", "feeamt_report", "compamt_report");
        List<String> fieldList = Arrays.stream(dataSet.getRowMeta().getFieldNames()).filter(e -> !excludeProps.contains(e)).collect(Collectors.toList());
        fieldList.add("daybalance_report as daybalance");
        fieldList.add("totalinstamt_report as totalinstamt");
        fieldList.add("feeamt_report as feeamt");
        fieldList.add("compamt_report as compamt");
        fieldList.add("statcurrency as tarcurrency");
        // Comprate is an annual percentage on a 360-day year: a combined cost of 3600 on a daily
        // balance of 100000 over 360 days gives 3600×100×360/(360×100000) = 3.6; a zero or missing
        // balance gives 0.
        dataSet = dataSet.select(fieldList.toArray(new String[]{}))
                .addField("case when daybalance is null or daybalance=0 then 0 else compamt*100*360/(days*daybalance) end","comprate");
        return dataSet;
    }

    /**
     * Original amount columns, named the same as the renamed columns produced in
     * reDealResultDataSet.
     */
    protected List<String> orinalAmountField() {
        return Arrays.asList("daybalance", "totalinstamt", "feeamt", "compamt");
    }

    /**
     * An organisation tree is wanted only for the orgname dimension.
     */
    protected boolean isNeedOrgTree() {
        return "orgname".equals(statdim);
    }

    public List<String> sumAmountFields() {
        return Arrays.asList("daybalance_report", "totalinstamt_report", "feeamt_report", "compamt_report");
    }

    /**
     * Maps the dimension to the column that labels total rows; dimensions without a case,
     * textcreditor among them, get an empty name.
     */
    public String sumNameField() {
        String sumNameField = "";
        switch (statdim) {
            case "orgname":
                sumNameField = "orgname";
                break;
            case "currency":
                sumNameField = "currencyname";
                break;
            case "creditororg":
                sumNameField = "textcreditor";
                break;
            default:
                break;
        }
        return sumNameField;
    }

    public Pair<String, String> getBizAndReportOrgProp() {
        return Pair.of("org", "orgname");
    }

    /**
     * Returns a fresh list built from the groupFields array, so removing currency here leaves the
     * array itself untouched.
     */
    @Override
    public List<String> groupFields() {
        List<String> groupFields = Arrays.stream(this.groupFields).collect(Collectors.toList());
        if (!"currency".equals(statdim)) {
            groupFields.remove("currency");
        }
        return groupFields;
    }

    /**
     * Sets column visibility from the current dimension and returns the same list, changed in
     * place.
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) {
        for (AbstractReportColumn column : columns) {
            ReportColumn rColumn = (ReportColumn) column;
            String fieldKey = rColumn.getFieldKey();
            switch (fieldKey) {
                case "orgname":
                case "textcreditor":
                    // orgname and textcreditor both stay visible for creditororg; otherwise a
                    // column is shown only when it is the dimension itself.
                    if (!"creditororg".equals(statdim) && !fieldKey.equals(statdim)) {
                        rColumn.setHide(true);
                    }
                    break;
                case "currencyname":
                    if (!"currency".equals(statdim)) {
                        rColumn.setHide(true);
                    }
                    break;
                case "currency":
                    // Since creditororg never equals currency, the currency column is shown only
                    // when the dimension is currency, like currencyname.
                    if ("creditororg".equals(statdim) || !fieldKey.equals(statdim)) {
                        rColumn.setHide(true);
                    }
                    break;
                default:
                    break;
            }
        }
        return columns;
    }

    /**
     * 获取 资金成本计算 数据集
     */
    private DataSet getBillDataSet(Map<String, Object> paramMap) {
        // The order of the steps below matters: balances are netted with repayments up to the
        // cutoff before the repayment list is cut down to the start date, and day balances are
        // filled into LoanInfo before interest results are built from them.
        Date startDate = (Date) paramMap.get("filter_startdate");
        Date endDate = (Date) paramMap.get("filter_cutoffdate");
        QFilter loanFilter = getLoanBillFilter(paramMap);
        String filterData = (String) paramMap.get("filter_data");
        DataSet loanBillDs = getLoanBillDs(loanFilter, filterData, paramMap);
        // A missing or empty selection ends here with the helper's empty dataset, so no repayment
        // or interest service call is made.
        if (loanBillDs == null || loanBillDs.isEmpty()) {
            return MonReportHelper.createEmptyDs();
        }
        // notrepayamount starts equal to drawamount and is reduced by getLoanBillBalanceDs.
        loanBillDs = loanBillDs.copy().addField("drawamount", "notrepayamount");

        //获取还款单信息
        DataSet repaymentDs = getRepaymentDs(loanBillDs);
        //更新贷款单未还金额
        loanBillDs = getLoanBillBalanceDs(loanBillDs, repaymentDs, endDate);
        //只保留开始日期及之后的还款数据
        repaymentDs = repaymentDs != null ? repaymentDs.filter("to_char(repaydate, 'yyyyMMdd')>=" + DateUtils.formatString(startDate, "yyyyMMdd")) : repaymentDs;
        //实体对象
        List<LoanInfo> loanInfos = getLoanInfos(loanBillDs, startDate, endDate);
        //实体对象
        List<RepayInfo> repayInfos = getRepayInfos(repaymentDs);
        //业务计算结果
        List<LoanCalResult> loanCalResults = new ArrayList<>();
        //计算日均余额
        calDayBalanceAmt(loanInfos, repayInfos);
        //计算利息总额
        calInstTotalAmt(startDate, endDate, loanCalResults,loanInfos);
        // Rows whose daily balance comes out zero are dropped after this merge, and fees are added
        // only to the rows that remain.
        DataSet newLoanbillDs = resultReCombine2DataSet(loanBillDs, loanCalResults);
        //过滤掉日均为0的数据
        newLoanbillDs = newLoanbillDs.filter("daybalance>0");
        newLoanbillDs = addFeeAmtCompAmt(newLoanbillDs, paramMap);

        return newLoanbillDs;
    }

    /**
     * Works out each row's outstanding amount at the cutoff. When there are no repayments at all,
     * or none on or before the cutoff, rows keep notrepayamount equal to drawamount.
     */
    private DataSet getLoanBillBalanceDs(DataSet loanBillDs, DataSet repaymentDs, Date endDate) {
        if (repaymentDs == null) {
            return loanBillDs;
        }
        //保留结束日期前还款数据
        DataSet beforeEndRepayDs = repaymentDs.copy().filter("to_char(repaydate, 'yyyyMMdd')<=" + DateUtils.formatString(endDate, "yyyyMMdd"));
        if (beforeEndRepayDs.isEmpty()) {
            return loanBillDs;
        }
        //银团和购回的数据按银团单据id、债权人id进行分组
        DataSet repayGroupDs = beforeEndRepayDs.copy().filter("loantype='sl' or isbuyback").groupBy(new String[]{"loanid", "creditorid"}).sum("repayamt").finish();
        if (!repayGroupDs.isEmpty()) {
            loanBillDs = loanBillDs.leftJoin(repayGroupDs).on("id","loanid").on("creditor","creditorid")
                    .select(loanBillDs.getRowMeta().getFieldNames(),new String[]{"repayamt"}).finish()
                    .updateField("notrepayamount","case when repayamt!=null then notrepayamount-repayamt else notrepayamount end")
                    .removeFields("repayamt");
        }
        //非银团的还款数据按照单据分组
        DataSet repayamtGroupDs = beforeEndRepayDs.filter("loantype!='sl' and !isbuyback").groupBy(new String[]{"loanid"}).sum("repayamt").finish();
        if (!repayamtGroupDs.isEmpty()) {
            // sumamount is the bill's total outstanding after the creditor-specific step, joined
            // onto every row of the bill.
            DataSet notrepayAmountDs = loanBillDs.groupBy(new String[]{"id"}).sum("notrepayamount").finish();
            loanBillDs = loanBillDs.leftJoin(notrepayAmountDs).on("id","id")
                    .select(loanBillDs.getRowMeta().getFieldNames(),new String[]{"notrepayamount sumamount"}).finish();
            // For repaid bills radio is reset to the row's share of sumamount and the repayment is
            // split by it: rows owing 600 and 400 with a repayment of 500 get radio 0.6 and 0.4
            // and drop to 300 and 200. The new radio is the one calDayBalanceAmt later uses.
            loanBillDs = loanBillDs.leftJoin(repayamtGroupDs).on("id","loanid")
                    .select(loanBillDs.getRowMeta().getFieldNames(),new String[]{"repayamt"}).finish()
                    .updateField("radio", "case when repayamt=null then radio when sumamount>0 then notrepayamount/sumamount else 0 end")
                    .updateField("notrepayamount","case when repayamt!=null then notrepayamount-repayamt*radio else notrepayamount end")
                    .removeFields("repayamt","sumamount");
        }
        // Over-repayment is clamped so no row owes less than zero.
        return loanBillDs.updateField("notrepayamount", "case when notrepayamount>0 then notrepayamount else 0 end");

    }

    /**
     * Unions the selected sources; returns null when the selection names none of cfm, bdim or fl.
     * Each source starts from its own copy of the base filter so the type-specific conditions
     * don't pile onto one shared filter.
     */
    private DataSet getLoanBillDs(QFilter baseFilter, String filterData, Map<String, Object> paramMap) {
        String creditorTypes = (String) paramMap.get("filter_creditortype");
        //获取勾选的贷款单来源
        Set<String> datas = Arrays.stream(filterData.split(",")).filter(EmptyUtil::isNoEmpty).collect(Collectors.toSet());
        DataSet loanBillAllDs = null;
        if (datas.contains(LOANTYPE_CFM)) {
            //增加资金中心贷款单后面加银团数据
            //贷款数据
            QFilter loanFilter = MonReportHelper.getCreditortypeFilter(baseFilter.copy(), creditorTypes, "");
            QFilter creditorFilter = MonReportHelper.getCreditorFilter(paramMap, "");
            // Plain loans and finance leases are both read from cfm_loanbill with the same field
            // list and differ only in the type filter.
            DataSet loanBillDs = QueryServiceHelper.queryDataSet("cfm_loanbill_costcal_loan", "cfm_loanbill",
                    LOAN_FIELDS, new QFilter[]{loanFilter, creditorFilter}, null);
            //银团数据
            QFilter slFilter = MonReportHelper.getCreditortypeFilter(baseFilter.copy(), creditorTypes, LOANTYPE_SL);
            QFilter slCreditorFilter = MonReportHelper.getCreditorFilter(paramMap, "sl");
            DataSet slLoanBillDs = QueryServiceHelper.queryDataSet("cfm_loanbill_costcal_sl", "cfm_loanbill",
                    SL_FIELDS, new QFilter[]{slFilter, slCreditorFilter}, null);
            loanBillAllDs = loanBillDs.union(slLoanBillDs);

        }
        if (datas.contains(LOANTYPE_BDIM)) {
            QFilter bondFilter = MonReportHelper.getCreditortypeFilter(baseFilter.copy(), creditorTypes, LOANTYPE_BOND);
            QFilter bondCreditorFilter = MonReportHelper.getCreditorFilter(paramMap, LOANTYPE_BOND);
            DataSet bondLoanBillDs = QueryServiceHelper.queryDataSet("cfm_loanbill_costcal_bond", "cfm_loanbill_bond",
                    BOND_FIELDS, new QFilter[]{bondFilter, bondCreditorFilter}, null);
            loanBillAllDs = loanBillAllDs != null ? loanBillAllDs.union(bondLoanBillDs) : bondLoanBillDs;
        }
        if (datas.contains(LOANTYPE_FL)) {
            //融资租赁数据
            QFilter flFilter = MonReportHelper.getCreditortypeFilter(baseFilter.copy(), creditorTypes, "finlease");
            QFilter finleaseCreditorFilter = MonReportHelper.getCreditorFilter(paramMap, "finlease");
            DataSet flBillDs = QueryServiceHelper.queryDataSet("cfm_loanbill_costcal_fl", "cfm_loanbill",
                    LOAN_FIELDS, new QFilter[]{flFilter, finleaseCreditorFilter}, null);
            loanBillAllDs = loanBillAllDs != null ? loanBillAllDs.union(flBillDs) : flBillDs;
        }
        // Drops rows whose amount is zero, which for syndicated and bond rows means a zero share
        // or investment.
        return loanBillAllDs == null ? loanBillAllDs : loanBillAllDs.filter("drawamount>0");
    }

    /**
     * Picks the grouping key by dimension, defaulting to org, orgname and currency, stores it in
     * groupFields for the later hooks, and sums the four amounts per key in key order.
     */
    private DataSet groupByStatdimAndCalSum(DataSet dataSet) {
        groupFields = new String[]{"org", "orgname", "currency"};
        if ("textcreditor".equals(statdim)) {
            groupFields = new String[]{"creditortype", "creditor", "textcreditor", "currency"};
        } else if ("currency".equals(statdim)) {
            groupFields = new String[]{"currency", "currencyname"};
        } else if ("creditororg".equals(statdim)) {
            groupFields = new String[]{"creditortype", "textcreditor", "creditor", "org", "orgname", "currency"};
        }
        return dataSet.groupBy(groupFields).sum("daybalance").sum("totalinstamt")
                .sum("feeamt").sum("compamt").finish().orderBy(groupFields);
    }

    /**
     * Returns the stat currency id as text so it can be added as a constant field expression.
     */
    private String getTarCurrencyId(Map<String, Object> paramMap) {
        return String.valueOf(((DynamicObject) paramMap.get("filter_statcurrency")).getLong("id"));
    }

    /**
     * Builds the creditor tree. Each row starts with rowid equal to its creditor and pid 0, is
     * split by creditor type, and bank, finorg and settlecenter rows are hung under category
     * parents taken from bd_finorginfo.
     */
    private DataSet dealCreditDataSet(DataSet oriDataSet, Map<String, Object> paramMap) {
        //给oridataset默认的parentcode/isgroup字段等赋值
        oriDataSet = oriDataSet.addFields(new String[]{"0", "creditor", "0"},
                new String[]{"isgroupnode", "rowid", "pid"});
        DataSet bankDs = oriDataSet.filter("creditortype='bank'");
        DataSet finorgDs = oriDataSet.filter("creditortype='finorg'");
        DataSet settleCenterDs = oriDataSet.filter("creditortype='settlecenter'");
        DataSet otherDs = oriDataSet.filter("creditortype !='bank' and creditortype !='finorg' and creditortype !='settlecenter' ");
        Set<Object> banks = new HashSet<>(16);
        Set<Object> settlecenters = new HashSet<>(16);
        Set<Object> finorgs = new HashSet<>(16);
        // Walks a copy so oriDataSet stays usable for the type filters; rows with an empty
        // creditor id contribute no id to look up.
        for (Row row : oriDataSet.copy()) {
            Long creditor = row.getLong("creditor");
            if (!EmptyUtil.isNoEmpty(creditor)) {
                continue;
            }
            if (CreditorTypeEnum.BANK.getValue().equals(row.get("creditortype"))) {
                banks.add(creditor);
            } else if (CreditorTypeEnum.FINORG.getValue().equals(row.get("creditortype"))) {
                finorgs.add(creditor);
            } else if (CreditorTypeEnum.SETTLECENTER.getValue().equals(row.get("creditortype"))) {
                settlecenters.add(creditor);
            }
        }
        Set<Object> bankTypes = new HashSet<>(16);
        bankTypes.addAll(banks);
        bankTypes.addAll(settlecenters);
        bankTypes.addAll(finorgs);
        // One query fetches the info for all collected ids, and each type then filters its own ids
        // out of a copy of the result.
        if (EmptyUtil.isNoEmpty(bankTypes)) {
            String[] finFields = {"creditortype", "creditor", "textcreditor", "daybalance_report", "totalinstamt_report",
                    "feeamt_report", "compamt_report", "isgroupnode", "rowid"};
            DataSet allFinDataSets = QueryServiceHelper.queryDataSet("bd_finorginfo_tree", "bd_finorginfo",
                    "id,name textcreditor,bank_cate,bank_cate.name pcatename ,finorgtype,finorgtype.name ptypename",
                    new QFilter("id", "in", bankTypes).toArray(), "createtime");
            if (EmptyUtil.isNoEmpty(banks)) {
                DataSet bankFinDataSet = allFinDataSets.copy().filter(String.format("id in (%s)", getInSqlStr(banks)));
                // Banks are grouped by bank category and non-bank and settlement centre rows by
                // finorgtype; pname carries the category name only until getParentSumDs has used
                // it.
                bankDs = bankDs.join(bankFinDataSet.copy(), JoinType.LEFT)
                        .on("creditor", "id").select(finFields, new String[]{"bank_cate as pid", "pcatename pname"}).finish();
                // Child rows get fresh rowids, while parent rows keep the category id as rowid, so
                // each child's pid points to its parent.
                bankDs = updateRowId(bankDs);
                bankDs = bankDs.removeFields("pname").union(getParentSumDs(bankDs));
            }
            if (EmptyUtil.isNoEmpty(finorgs)) {
                DataSet noBankFinDataSet = allFinDataSets.copy().filter(String.format("id in (%s)", getInSqlStr(finorgs)));
                finorgDs = finorgDs.join(noBankFinDataSet.copy(), JoinType.LEFT)
                        .on("creditor", "id").select(finFields, new String[]{"finorgtype as pid", "ptypename as pname"}).finish();
                finorgDs = updateRowId(finorgDs);
                finorgDs = finorgDs.removeFields("pname").union(getParentSumDs(finorgDs));
            }
            if (EmptyUtil.isNoEmpty(settlecenters)) {
                DataSet centerFinDataSet = allFinDataSets.copy().filter(String.format("id in (%s)", getInSqlStr(settlecenters)));
                settleCenterDs = settleCenterDs.join(centerFinDataSet.copy(), JoinType.LEFT).on("creditor", "id")
                        .select(finFields, new String[]{"finorgtype as pid", "ptypename as pname"}).finish();
                settleCenterDs = updateRowId(settleCenterDs);
                settleCenterDs = settleCenterDs.removeFields("pname").union(getParentSumDs(settleCenterDs));
            }
        }
        // Rows of other types get fresh rowids but keep pid 0, so they sit at the top level
        // without a parent.
        otherDs = updateRowId(otherDs);
        DataSet resultDataSet = bankDs.union(finorgDs).union(settleCenterDs).union(otherDs);
        // The same getOrderFieldSql expression is used for every row, giving each creditor type
        // one order key. The subtotal that follows sums only pid=0 rows, the parents and
        // other-type rows, so children already rolled into a parent are not counted twice, and the
        // subtotal reuses orderfield as its creditor and rowid.
        resultDataSet = resultDataSet.addFields(new String[]{"0", getOrderFieldSql(), getTarCurrencyId(paramMap)},
                new String[]{"sumlevel", "orderfield", "statcurrency"});

        //根据创建的小计字段分组计算
        DataSet subTotalDs = addSubTotalDataSet(
                resultDataSet.copy().filter("pid=0"),
                                Arrays.asList("creditortype", "orderfield", "statcurrency"),
                getSumFields(), "textcreditor")
                .select(new String[]{"creditortype", "orderfield creditor", getCaseSql(),
                        "daybalance_report", "totalinstamt_report", "feeamt_report", "compamt_report",
                        "0 isgroupnode", "orderfield  rowid", "0 pid", "sumlevel", "orderfield", "statcurrency"});

        //分组增加合计行对应的数据
        DataSet temSubTotalDs = subTotalDs.copy().filter(sumField + " = 1").updateField(sumField, "0").addField("1", "groupFields");

        // The grand total is summed from the subtotal rows flagged in sumField, grouped on a
        // constant so there is one total per stat currency, and it gets a single generated rowid.
        DataSet allTotalDs = addAllTotalDataSet(temSubTotalDs, getSumFields(), Arrays.asList("groupFields", "statcurrency"), "textcreditor")
                .removeFields("groupFields").updateFields(new String[]{"isgroupnode", "rowid", "pid"}, new String[]{"0", String.valueOf(DBServiceHelper.genGlobalLongId()), "0"});

        // Details and subtotals are sorted by type order and sumlevel so each type's subtotal
        // follows its rows; the grand total is unioned after the sort and so comes last.
        return resultDataSet.union(subTotalDs).orderBy(new String[]{"orderfield asc", "sumlevel"}).union(allTotalDs);
    }

    /**
     * Sums child rows per category into parent rows; a parent's creditor and rowid are the
     * category id, it is marked as a group node, and its pid is 0. The selected columns match
     * finFields plus pid so the result can be unioned with the child rows.
     */
    private DataSet getParentSumDs(DataSet bankDs) {
        DataSet pidGroupDataSet = bankDs.copy().filter("pid > 0").groupBy(new String[]{"pid", "pname", "creditortype"})
                .sum("daybalance_report").sum("totalinstamt_report").sum("feeamt_report").sum("compamt_report").finish();
        return pidGroupDataSet.select("creditortype,pid as creditor,pname textcreditor,daybalance_report,totalinstamt_report,feeamt_report,compamt_report,1 as isgroupnode,pid rowid,0 pid");
    }

    /**
     * Adds per-period averages from the converted amounts, with days equal to one less than
     * DateUtils.getDiffDays between start and cutoff.
     */
    private DataSet calOtherAveInfo(DataSet dataSet, Map<String, Object> paramMap) {
        Date startDate = (Date) paramMap.get("filter_startdate");
        Date endDate = (Date) paramMap.get("filter_cutoffdate");
        int diffDays = DateUtils.getDiffDays(startDate, endDate) - 1;
        String[] fieldNames = dataSet.copy().getRowMeta().getFieldNames();
        List<String> selectFields = Arrays.stream(fieldNames).collect(Collectors.toList());
        selectFields.add(String.format("totalinstamt_report/%s as  avedayinst", diffDays));
        // averate is a daily rate per mille and aveyaerrate its annual percentage on 360 days:
        // interest 360 on a balance of 100000 over 360 days gives 0.01 and 0.36.
        selectFields.add(String.format("case when daybalance_report=0 then 0 else totalinstamt_report*1000/(daybalance_report*(%s)) end as averate"
                , diffDays));
        selectFields.add(String.format("case when daybalance_report=0 then 0 else totalinstamt_report*1000/(daybalance_report*(%s))/10*360 end as aveyaerrate"
                , diffDays));
        return dataSet.select(selectFields.toArray(new String[]{})).addField(diffDays + "", "days");
    }

    /**
     * 批量计算利息总额
     */
    private void calInstTotalAmt(Date startDate, Date endDate, List<LoanCalResult> loanCalResults,
                                 List<LoanInfo> loanInfoList) {
        //总天数
        BigDecimal diffDays = new BigDecimal(DateUtils.getDiffDays(startDate, endDate) - 1);
        //调用利息计算服务
        List<LoanCalResult> calResults = batchCalcLoanBillInt(startDate, endDate,diffDays, loanInfoList);
        //合并结果
        loanCalResults.addAll(calResults);
    }

    /**
     * 批量调用计息服务获取计息信息
     */
    private List<LoanCalResult> batchCalcLoanBillInt(Date startDate, Date endDate, BigDecimal diffDays,
                                                     List<LoanInfo> loanInfos) {
        // Bill ids are collected from every row, so a syndicated or bond bill's id appears once
        // per share; the service result is keyed by bill id, and each row of a bill receives the
        // same interest.
        List<LoanCalResult> results = new ArrayList<>(16);
        List<Long> loanBillIds = loanInfos.stream().map(LoanInfo::getId).collect(Collectors.toList());
        Map<Long, IntBillInfo> intBillInfoMap = batchCallInt(loanBillIds, startDate, endDate);
        for (LoanInfo loanInfo : loanInfos) {
            Object billInfo = intBillInfoMap.get(loanInfo.getId());
            IntBillInfo intBillInfo;
            // A value that is not already an IntBillInfo is round-tripped through JSON into one; a
            // bill with no entry gets zero interest.
            if (billInfo == null || billInfo instanceof IntBillInfo) {
                intBillInfo = (IntBillInfo) billInfo;
            } else {
                intBillInfo = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(billInfo), IntBillInfo.class);
            }
            results.add(getLoanCalResult(loanInfo, intBillInfo, diffDays));
        }
        return results;
    }

    /**
     * Writes the bill interest onto the LoanInfo and returns a result keyed by the row's entry id,
     * carrying the day count and the daily balance set earlier by calDayBalanceAmt.
     */
    private LoanCalResult getLoanCalResult(LoanInfo loanInfo, IntBillInfo intBillInfo,BigDecimal diffDays) {
        if (intBillInfo != null) {
            loanInfo.setTotalInstAmt(intBillInfo.getAmount());
        } else {
            loanInfo.setTotalInstAmt(BigDecimal.ZERO);
        }
        return new LoanCalResult(loanInfo.getId(), loanInfo.getEntryId(), diffDays,
                loanInfo.getDayBalance(), loanInfo.getTotalInstAmt());
    }

    private DataSet resultReCombine2DataSet(DataSet loanBillDs, List<LoanCalResult> loanCalResults) {
        // Collectors.toMap throws IllegalStateException on a repeated key, so entry ids must be
        // unique across all unioned rows.
        Map<Long, LoanCalResult> idLoanCalResultMap = loanCalResults.stream()
                .collect(Collectors.toMap(LoanCalResult::getEntryId, o -> o));
        // merge 业务计息数据
        loanBillDs = loanBillDs.addField(String.valueOf(0d),"daybalance").addField(String.valueOf(0d),"totalinstamt");
        // The meta is read after the two placeholder columns are added, so the map function emits
        // the computed daybalance and totalinstamt in their places and copies every other field.
        RowMeta newRowMetas = loanBillDs.copy().getRowMeta();
        loanBillDs = loanBillDs.map(new MapFunction() {
            @Override
            public Object[] map(Row row) {
                List<Object> rowInfo = new ArrayList<>();
                for (String fieldName : newRowMetas.getFieldNames()) {
                    Long id = row.getLong("entryid");
                    LoanCalResult loanCalResult = idLoanCalResultMap.get(id);
                    if("daybalance".equals(fieldName)) {
                        rowInfo.add(loanCalResult.getDayBalance());
                    }else if ("totalinstamt".equals(fieldName)) {
                        rowInfo.add(loanCalResult.getTotalInstAmt());
                    }else {
                        rowInfo.add(row.get(fieldName));
                    }
                }
                return rowInfo.toArray();
            }

            @Override
            public RowMeta getResultRowMeta() {
                return newRowMetas;
            }
        });
        ORM.create().toPlainDynamicObjectCollection(loanBillDs.copy());

        // Bill-level interest is split over the bill's rows by draw amount: interest 100 over
        // shares of 300 and 700 gives 30 and 70. A single-row bill keeps all of it. sumamount
        // stays on the rows for addFeeAmtCompAmt.
        DataSet billGroupAmountDs = loanBillDs.copy().groupBy(new String[]{"id"}).sum("drawamount").finish();
        loanBillDs = loanBillDs.leftJoin(billGroupAmountDs).on("id","id")
                .select(loanBillDs.getRowMeta().getFieldNames(),new String[]{"drawamount sumamount"}).finish()
                .updateField("totalinstamt","case when sumamount>0 then totalinstamt*drawamount/sumamount else drawamount end");

        return loanBillDs;
    }

    /**
     * Sets each LoanInfo's average daily balance as (A + B) / total days, where A weights what is
     * still owed at the cutoff by its days outstanding and B weights each repayment in the period
     * by the days before it was repaid.
     */
    private void calDayBalanceAmt(List<LoanInfo> loanInfos, List<RepayInfo> repayInfos) {
        Map<Long, List<RepayInfo>> loanIdRepayMap = repayInfos.stream().collect(Collectors.groupingBy(RepayInfo::getLoanId));
        for (LoanInfo loanInfo : loanInfos) {
            Long loanId = loanInfo.getId();
            // Rows with an empty or zero radio are skipped and keep whatever day balance LoanInfo
            // already holds; radio may have been reset to zero by getLoanBillBalanceDs for a row
            // that owes nothing.
            if (EmptyUtil.isEmpty(loanInfo.getRadio())) {
                continue;
            }
            BigDecimal radio = new BigDecimal(loanInfo.getRadio().doubleValue());
            if (EmptyUtil.isEmpty(radio)) {
                continue;
            }
            BigDecimal noRepayAmt = loanInfo.getNoRepayAmt();
            //搜索开始时间
            Date searchStartDate = loanInfo.getSearchStartDate();
            //搜索结束时间
            Date searchEndDate = loanInfo.getSearchEndDate();
            Date effectLoanDate = loanInfo.getLoanDate();
            List<RepayInfo> repayInfoList = loanIdRepayMap.get(loanId) == null ? new ArrayList<>(10) : loanIdRepayMap.get(loanId);
            //总天数
            BigDecimal totalDays = new BigDecimal(DateUtils.getDiffDays(searchStartDate, searchEndDate) - 1);
            //放款日期不晚于查询开始日期时，以查询开始日期为起算日
            if (searchStartDate.compareTo(effectLoanDate) >= 0) {
                // With total days 30, 600 still owed for all 30 days gives A 18000; a repayment of
                // 400 held 10 days adds B 4000, so the balance is 22000/30 ≈ 733.33, the same as
                // 1000 for 10 days and 600 for 20.
                effectLoanDate = searchStartDate;
            }
            //A=剩余未还的放款金额总计×有效天数 (有效天数：查询开始日期或放款日期至截止日期的天数)
            BigDecimal effectDays = new BigDecimal(DateUtils.getDiffDays(effectLoanDate, searchEndDate) - 1);
            BigDecimal aAmt = noRepayAmt.multiply(effectDays);
            //B=已还金额（按各笔还款（分次已还）金额）×有效天数（起算日至还款日的天数）
            BigDecimal bAmt = getbAmt(repayInfoList, loanInfo,radio);
            // Scale 10, rounded half up. A period of zero days makes this divide
            // throw ArithmeticException.
            BigDecimal balanceAmt = (aAmt.add(bAmt)).divide(totalDays, 10, BigDecimal.ROUND_HALF_UP);
            loanInfo.setDayBalance(balanceAmt);
        }
    }

    /**
     * Repayments after the cutoff are skipped; those before the start date were already removed in
     * getBillDataSet. Each remaining repayment is weighted from the later of draw date and start
     * date up to its repayment date.
     */
    private BigDecimal getbAmt(List<RepayInfo> repayInfoList, LoanInfo loanInfo,BigDecimal radio) {
        Date searchStartDate = loanInfo.getSearchStartDate();
        Date searchEndDate = loanInfo.getSearchEndDate();
        BigDecimal bAmt = BigDecimal.ZERO;
        for (RepayInfo repayInfo : repayInfoList) {
            Date repayDate = repayInfo.getRepayDate();
            if (repayDate.compareTo(searchEndDate) > 0) {
                continue;
            }
            Date loanDate = loanInfo.getLoanDate();
            BigDecimal repayAmt = repayAmount(repayInfo,loanInfo,radio);
            Date calStartDate;
            if (loanDate.compareTo(searchStartDate) >= 0) {
                calStartDate = loanDate;
            } else {
                calStartDate = searchStartDate;
            }
            BigDecimal sDays = new BigDecimal(DateUtils.getDiffDays(calStartDate, repayDate) - 1);
            bAmt = bAmt.add((repayAmt).multiply(sDays));
        }
        return bAmt;
    }

    /**
     * Returns the part of one repayment that belongs to this row, matched by creditor or scaled by
     * radio.
     */
    private BigDecimal repayAmount(RepayInfo repayInfo, LoanInfo loanInfo,BigDecimal radio) {
        String loanType = loanInfo.getLoanType();
        // Syndicated repayments always name a bank, so only the row of that bank takes the amount.
        if (LOANTYPE_SL.equals(loanType)) {
            /*银团*/
            if (EmptyUtil.isNoEmpty(repayInfo.getCreditorId()) && repayInfo.getCreditorId().equals(loanInfo.getCreditorId())) {
                return repayInfo.getRepayAmt();
            } else {
                return BigDecimal.ZERO;
            }
        } else if (LOANTYPE_BOND.equals(loanType)) {
            // A bond repayment that names an investor is a buyback and goes wholly to that
            // investor's row; other bond repayments are split by radio.
            if (EmptyUtil.isNoEmpty(repayInfo.getCreditorId())) {
                //如果是购回单据,分别分给各债权实体
                return repayInfo.getCreditorId().equals(loanInfo.getCreditorId()) ? repayInfo.getRepayAmt() : BigDecimal.ZERO;
            }
            return repayInfo.getRepayAmt().multiply(radio);
        }
        /*贷款单、融资租赁*/
        return repayInfo.getRepayAmt().multiply(radio);
    }

    /**
     * Queries repayments separately for syndicated and other bills, since the two keep the loan
     * link on different entries. Returns null when there are no bill ids.
     */
    private DataSet getRepaymentDs(DataSet loanBillDs) {
        Set<Long> slLoanBillIds = getDataSetFieldIds(loanBillDs.copy().filter("loantype='sl'"),"id");
        Set<Long> notSlLoanBillIds = getDataSetFieldIds(loanBillDs.filter("loantype!='sl'"), "id");
        QFilter filter = getBaseFilter();
        DataSet repaymentDs = null;
        if (EmptyUtil.isNoEmpty(notSlLoanBillIds)) {
            QFilter notSlFilter = filter.copy().and("loans.e_loanbill", "in", notSlLoanBillIds);
            // For buyback entries the investor, or the investment entry when no investor is set,
            // becomes creditorid and the buyback amount replaces the repayment amount; the final
            // select matches the syndicated query's columns for the union.
            repaymentDs = QueryServiceHelper.queryDataSet("getRepaymentDs_notsl", "cfm_repaymentbill",
                    "id,bizdate repaydate,loantype,isbuyback,loans.e_loanbill loanid,loans.e_repayamount repayamt,"
                            + "case when loans.buyback_entry.e_investorid>0 then loans.buyback_entry.e_investorid else loans.buyback_entry.e_investentryid end creditorid,"
                            + "loans.buyback_entry.e_buybackamt buybackamt", new QFilter[]{notSlFilter}, null)
                    .updateField("repayamt", "case when creditorid>0 then buybackamt else repayamt end")
                    .select("id,repaydate,loantype,isbuyback,loanid,repayamt,creditorid");
        }
        if (EmptyUtil.isNoEmpty(slLoanBillIds)) {
            // and() here changes the base filter itself, which is not used again afterwards.
            QFilter slFilter = filter.and("slentryentity.s_loanbillno", "in", slLoanBillIds);
            DataSet slLoanDs = QueryServiceHelper.queryDataSet("getRepaymentDs_sl", "cfm_repaymentbill",
                    "id,bizdate repaydate,loantype,isbuyback,slentryentity.s_loanbillno loanid,"
                            + "slentryentity.s_repayamount repayamt,slentryentity.s_bank creditorid", new QFilter[]{slFilter}, null);
            repaymentDs = repaymentDs != null ? repaymentDs.union(slLoanDs) : slLoanDs;
        }
        return repaymentDs;
    }

    /**
     * Builds the shared bill filter that getLoanBillDs copies for every source. Each and() changes
     * loanFilter in place.
     */
    private QFilter getLoanBillFilter(Map<String, Object> paramMap) {
        QFilter loanFilter = getBaseFilter();
        loanFilter.and(new QFilter("bizdate", "<=", paramMap.get("filter_cutoffdate")));

        // Restricts bills to the organisations getQueryOrgIds returns for the current query.
        List<Long> orgIds = getQueryOrgIds(getQueryParam());
        logger.info("有权限的组织id：" + orgIds);
        loanFilter.and(new QFilter("org", "in", orgIds));

        DynamicObjectCollection currencys = (DynamicObjectCollection) paramMap.get("filter_currency");
        if (currencys != null && currencys.size() > 0) {
            List<Object> currencyIds = currencys.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
            loanFilter.and("currency", "in", currencyIds);
        }

        DynamicObjectCollection finProducts = (DynamicObjectCollection) paramMap.get("filter_finproduct");
        if (finProducts != null && finProducts.size() > 0) {
            List<Object> finProductIds = finProducts.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
            loanFilter.and("finproduct", "in", finProductIds);
        }

        String regionsStr = (String) paramMap.get("filter_region");
        Set<String> regions = Arrays.stream(regionsStr.split(",")).filter(EmptyUtil::isNoEmpty).collect(Collectors.toSet());
        // The region condition is added only when the selection is non-empty and does not hold
        // exactly three distinct values.
        if (EmptyUtil.isNoEmpty(regionsStr) && regions.size() != 3) {
            loanFilter.and(new QFilter("region", "in", regions));
        }

        // Bills need a positive draw amount, a positive start rate and a set currency.
        loanFilter.and(new QFilter("drawamount", ">", BigDecimal.ZERO))
                .and(new QFilter("startloanrate", ">", BigDecimal.ZERO))
                .and(new QFilter("currency", ">", BigDecimal.ZERO));

        /* 排除查询开始日期前已全部还清的贷款，不计日均余额，也不算利息 */
        QFilter excludeLoanFilter = loanFilter.copy();
        // The exclusion query works on a copy so its extra conditions stay out of loanFilter;
        // bills owing nothing with a last repayment on or before the start date get no balance or
        // interest and are excluded by id.
        Date startDate = (Date) paramMap.get("filter_startdate");
        excludeLoanFilter.and(new QFilter("notrepayamount", "=", BigDecimal.ZERO))
                .and(new QFilter("lastrepaydate","<=",startDate));
        List<Object> excludeLoanIds = QueryServiceHelper.queryPrimaryKeys("cfm_loanbill", new QFilter[]{excludeLoanFilter}, "billno", 0);
        if (EmptyUtil.isNoEmpty(excludeLoanIds)) {
            loanFilter.and(new QFilter("id", "not in", excludeLoanIds));
        }
        loanFilter = initLenderNatureFilter(paramMap, loanFilter);
        return loanFilter;
    }

    /**
     * Returns a new filter on each call, so callers can add conditions without affecting one
     * another.
     */
    private QFilter getBaseFilter() {
        return new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                .and(new QFilter("confirmstatus", "=", "yetconfirm"))
                .and(new QFilter("org", ">", 0));
    }

    /**
     * 批量调用计息算法
     */
    private static Map<Long, IntBillInfo> batchCallInt(List<Long> loanbillids, Date beginDate, Date endDate) {
        // Calls the interest service in the CFM app for the whole batch at once; the map it
        // returns is keyed by loan bill id.
        return (Map<Long, IntBillInfo>) DispatchServiceHelper.invokeBizService(TmcAppEnum.TMC.getValue(),
                TmcAppEnum.CFM.getValue(), "intCalcService", "batchCallLoanInt",
                new Object[]{loanbillids, beginDate, endDate, true});
    }

    /**
     * 获取dataset对应的id的集合
     */
    private Set<Long> getDataSetFieldIds(DataSet billDataSet, String field) {
        Set<Long> billIds = new HashSet<>();
        // Iterates a copy so the caller's dataset stays usable; the set removes repeated ids.
        billDataSet.copy().forEach(o -> billIds.add(o.getLong(field)));
        return billIds;
    }


    /**
     * 获取in范围字符串
     */
    private String getInSqlStr(Set<Object> banks) {
        // Joins the ids with commas for an "id in (...)" filter; they are numeric ids, so no
        // quoting is added.
        StringJoiner stringJoiner = new StringJoiner(",");
        banks.stream().map(String::valueOf).forEach(stringJoiner::add);
        return stringJoiner.toString();
    }

    /**
     * 债权人类型字段
     */
    private String getCaseSql() {
        // Labels each subtotal row with a localised name chosen by creditor type, with a fallback
        // label for types not listed.
        return String.format("case when creditortype ='bank' then '%1$s' "
                        + " when creditortype ='finorg' then  '%2$s' "
                        + "when creditortype ='settlecenter' then '%3$s' "
                        + " when creditortype ='innerunit' then '%4$s' "
                        + "when creditortype ='custom' then '%5$s' else '%6$s'end as textcreditor",
                ResManager.loadKDString("银行小计", "FinCostCalDataListPlugin_02", "tmc-mon-report"),
                ResManager.loadKDString("非银行小计", "FinCostCalDataListPlugin_04", "tmc-mon-report"),
                ResManager.loadKDString("结算中心小计", "FinCostCalDataListPlugin_03", "tmc-mon-report"),
                ResManager.loadKDString("内部单位小计", "FinCostCalDataListPlugin_05", "tmc-mon-report"),
                ResManager.loadKDString("客商小计", "FinCostCalDataListPlugin_06", "tmc-mon-report"),
                ResManager.loadKDString("其他小计", "FinCostCalDataListPlugin_07", "tmc-mon-report")
        );
    }

    private String getOrderFieldSql() {
        // One random base per call keeps the six types in a fixed relative order, bank first and
        // other types last, through the offsets 101 to 106.
        int i = RandomUtils.nextInt();
        return String.format("case when creditortype ='bank' then %1$s "
                        + " when creditortype ='finorg' then  %2$s "
                        + "when creditortype ='settlecenter' then %3$s "
                        + " when creditortype ='innerunit' then %4$s "
                        + "when creditortype ='custom' then %5$s else %6$s end",
                i + 101, i + 102, i + 103, i + 104, i + 105, i + 106);
    }

    /**
     * Builds a new mutable list on every call.
     */
    private List<String> getSumFields() {
        List<String> fields = new ArrayList<>();
        fields.add("daybalance_report");
        fields.add("totalinstamt_report");
        fields.add("feeamt_report");
        fields.add("compamt_report");
        return fields;
    }

    /**
     * 贷款人性质过滤
     */
    private QFilter initLenderNatureFilter(Map<String, Object> paramMap, QFilter filter) {
        String lendernature = (String) paramMap.get("filter_lendernature");
        if (!EmptyUtil.isEmpty(lendernature)) {
            // Comma-separated lender natures become an "in" condition on the given filter, which
            // is changed in place and returned.
            filter.and(new QFilter("lendernature","in",lendernature.split(",")));
        }
        return filter;
    }

    private List<RepayInfo> getRepayInfos(DataSet repaymentDs) {
        List<RepayInfo> repayInfos = new ArrayList<>(16);
        // A null repayment dataset gives an empty list, so calDayBalanceAmt just sees no
        // repayments.
        if (repaymentDs == null) {
            return repayInfos;
        }
        for (Row repayBill : repaymentDs.copy()) {
            repayInfos.add(new RepayInfo(repayBill.getLong("loanid"), repayBill.getBigDecimal("repayamt"),
                    repayBill.getDate("repaydate"), repayBill.getLong("creditorid")));
        }
        return repayInfos;
    }

    private List<LoanInfo> getLoanInfos(DataSet loanBillDs, Date startDate, Date endDate) {
        List<LoanInfo> loanInfos = new ArrayList<>(16);
        // Every LoanInfo gets the report start and cutoff dates as its search range, together with
        // the row's outstanding amount and radio.
        for (Row loanBill : loanBillDs.copy()) {
            loanInfos.add(new LoanInfo(loanBill.getLong("id"),loanBill.getLong("entryid"),
                    loanBill.getBigDecimal("notrepayamount"), loanBill.getBigDecimal("drawamount"),
                    loanBill.getDouble("radio"), loanBill.getBigDecimal("loanrate"), loanBill.getDate("bizdate"),
                    startDate, endDate, loanBill.getString("loantype"), loanBill.getLong("creditor")));
        }
        return loanInfos;
    }

    /**
     * Rebuilds the dataset with the same columns, giving each row a new global id as rowid so rows
     * that shared a creditor id get distinct tree nodes. It iterates the dataset passed in
     * directly.
     */
    private DataSet updateRowId(DataSet oriDataSet) {
        RowMeta rowMeta = oriDataSet.getRowMeta();
        List<String> rowFieldList = Arrays.stream(rowMeta.getFields())
                .map(Field::getName).collect(Collectors.toList());
        DataSetBuilder bizDsBuilder = Algo.create(FinCostCalDataListPlugin.class.getSimpleName()).createDataSetBuilder(
                oriDataSet.getRowMeta());
        for (Row row : oriDataSet) {
            List<Object> updateRow = new ArrayList<>(rowFieldList.size());
            rowFieldList.forEach(rowField -> {
                if (rowField.equals("rowid")) {
                    updateRow.add(String.valueOf(DBServiceHelper.genGlobalLongId()));
                } else {
                    updateRow.add(row.get(rowField));
                }
            });
            bizDsBuilder.append(updateRow.toArray());
        }
        return bizDsBuilder.build();
    }

    /**
     * Amortises each bill's fee over its term. The fee is multiplied by the days of the term that
     * fall in the period (from the later of draw date and start date to the earlier of the term's
     * end and the cutoff; none when the term ended before that), then divided by the days from
     * draw to the term's end. For example, a fee of 120 over a 360-day term with 90 days
     * in the period gives 30.
     */
    private DataSet buildCompCalcDs(DataSet dataSet, Map<String, Object> paramMap) {
        List<Field> field = new ArrayList<>(8);
        field.add(new Field("compid", DataType.LongType));
        field.add(new Field("compfeeamt", DataType.BigDecimalType));
        RowMeta rowMeta = new RowMeta(field.toArray(new Field[0]));
        DataSetBuilder builder = Algo.create("Build_Comprate_Calc_Ds").createDataSetBuilder(rowMeta);
        Date startDate = (Date) paramMap.get("filter_startdate");
        Date endDate = (Date) paramMap.get("filter_cutoffdate");
        // Reads a copy because newLoanbillDs is joined again after this method returns.
        Iterator<Row> iterator = dataSet.copy().iterator();
        while (iterator.hasNext()) {
            Row row = iterator.next();
            Date drawDate = row.getDate("bizdate");
            if (EmptyUtil.isEmpty(drawDate)) {
                continue;
            }
            Date maxDate = drawDate.compareTo(startDate) >= 0 ? drawDate : startDate;
            Date expireDate;
            BigDecimal notRepayAmount = row.getBigDecimal("notrepayamount");
            // A bill that owes nothing and has a clear date ends its term on that date; otherwise
            // the expiry date is used.
            if (EmptyUtil.isEmpty(notRepayAmount) && EmptyUtil.isNoEmpty(row.getDate("cleardate"))) {
                expireDate = row.getDate("cleardate");
            } else {
                expireDate = row.getDate("expiredate");
            }
            if (EmptyUtil.isEmpty(expireDate)) {
                continue;
            }
            Date weightEndDate = expireDate.compareTo(endDate) < 0 ? expireDate : endDate;
            // No days count when the overlap ends before it starts; a term of zero days is skipped
            // to avoid dividing by zero.
            int weightDays = weightEndDate.compareTo(maxDate) < 0 ? 0 : DateUtils.getDiffDays(maxDate, weightEndDate);
            int difDays = DateUtils.getDiffDays(drawDate, expireDate);
            if (difDays == 0) {
                continue;
            }
            BigDecimal feeamt = row.getBigDecimal("feeamt").multiply(new BigDecimal(weightDays))
                    .divide(new BigDecimal(difDays), 10, BigDecimal.ROUND_HALF_UP);
            builder.append(new Object[]{row.getLong("id"), feeamt});
        }
        // All rows of a bill carry the same bill-level fee and dates, so taking the max keeps one
        // amortised fee per bill instead of adding copies.
        return builder.build().groupBy(new String[]{"compid"}).max("compfeeamt").finish();
    }

    private DataSet buildFeeAmtDs(DataSet loanBillDS) {
        // The list may hold a bill id once per row; that makes no difference to the "in" filter.
        List<Long> loanBillIds = new ArrayList<>(loanBillDS.copy().count("id", false));
        Iterator<Row> iterator = loanBillDS.copy().iterator();
        while (iterator.hasNext()) {
            Row row = iterator.next();
            loanBillIds.add(row.getLong("id"));
        }
        QFilter feeIdFilter = new QFilter("entry.srcbillid", "in", loanBillIds);
        // Linked-generated fees count in any status; manual, patch and batch-input fees count only
        // once audited.
        QFilter feeStatusFilter = new QFilter("feesource", "=", FeeSourceEnum.LINKGEN.getValue()).or(
                new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                        .and(new QFilter("feesource", "in", Arrays.asList(FeeSourceEnum.HAND.getValue(),
                                FeeSourceEnum.BIZPATCH.getValue(), FeeSourceEnum.BATCHINPUT.getValue()))));
        DataSet feeDs = QueryServiceHelper.queryDataSet("TradeFinanceDataListPlugin_Fee", "cfm_feebill",
                "entry.srcbillid as srcbillid,entry.feedetailamt as feedetailamt,entry.excrate as excrate",
                new QFilter[]{feeIdFilter, feeStatusFilter}, "");
        if (feeDs.isEmpty()) {
            return feeDs;
        }
        // Fee detail amounts are converted by their exchange rate before being summed per source
        // bill.
        return feeDs.groupBy(new String[]{"srcbillid"}).sum("feedetailamt*excrate", "feeamt").finish()
                .select("srcbillid,feeamt");
    }

    /**
     * Adds the bill fee, replaces it with the row's share of the amortised fee (drawamount over
     * the bill's sumamount, kept by resultReCombine2DataSet, as the interest is split), and sets
     * compamt to interest plus that fee.
     */
    private DataSet addFeeAmtCompAmt(DataSet newLoanbillDs, Map<String, Object> paramMap) {
        if (null == newLoanbillDs || newLoanbillDs.isEmpty()) {
            return newLoanbillDs;
        }
        //1.手续费
        DataSet feeAmtDs = buildFeeAmtDs(newLoanbillDs);
        // Bills without fees get 0 instead of null, and with no fees at all a constant 0 column is
        // added.
        if (null != feeAmtDs && !feeAmtDs.isEmpty()) {
            newLoanbillDs = newLoanbillDs.leftJoin(feeAmtDs).on("id", "srcbillid")
                    .select(newLoanbillDs.getRowMeta().getFieldNames(), new String[]{"feeamt"}).finish()
                    .updateField("feeamt", "case when feeamt is null then 0 else feeamt end");
        } else {
            newLoanbillDs = newLoanbillDs.addField("0", "feeamt");
        }
        //2.综合费率
        DataSet compCalcDs = buildCompCalcDs(newLoanbillDs, paramMap);
        // The amortised fee is split over the bill's rows by drawamount share, like the interest;
        // sumamount is removed here once both splits are done.
        newLoanbillDs = newLoanbillDs.leftJoin(compCalcDs).on("id", "compid")
                .select(newLoanbillDs.getRowMeta().getFieldNames(), new String[]{"compfeeamt"}).finish()
                .updateField("feeamt", "case when sumamount>0 then compfeeamt*drawamount/sumamount else compfeeamt end")
                .addField("totalinstamt + feeamt", "compamt").removeFields("sumamount");
        return newLoanbillDs;
    }

}
