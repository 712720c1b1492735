/*
 * Builds the query filters and the empty data set that the monitoring reports share. The loan type
 * chooses both the bill-type condition and the field that the creditor and creditor-type
 * conditions apply to, so one filter shape serves plain loans, syndicated loans and bonds.
 */
package kd.tmc.mon.report.helper;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.util.EmptyUtil;

public class MonReportHelper {

    private static final String LOANTYPE_SL = "sl";
    private static final String LOANTYPE_BOND = "bond";
    private static final String LOANTYPE_FINLEASE = "finlease";

    public static DataSet createEmptyDs() {
        // A single Long id column gives callers a data set that has a schema but no rows when
        // there is nothing to query.
        RowMeta rowMeta = new RowMeta(new String[]{"id"}, new DataType[]{DataType.LongType});
        return Algo.create("mon_report_empty").createDataSetBuilder(rowMeta).build();
    }

    /**
     * 单据类型条件（"" 普通贷款，sl 银团，bond 债券，finlease 融资租赁），并按所选债权人类型过滤
     */
    public static QFilter getCreditortypeFilter(QFilter filter, String creditorTypes, String loanType) {
        // An empty loan type excludes sl and finlease but not bond. The filter passed in is
        // changed in place and also returned.
        if (EmptyUtil.isEmpty(loanType)) {
            filter.and(new QFilter("loantype", "not in", Arrays.asList(LOANTYPE_SL, LOANTYPE_FINLEASE)));
        } else {
            filter.and(new QFilter("loantype", "=", loanType));
        }
        if (EmptyUtil.isNoEmpty(creditorTypes)) {
            // Blank parts are dropped, so "bank,,finorg," yields [bank, finorg]. Bond bills keep
            // creditor types per investor entry.
            List<String> types = Arrays.stream(creditorTypes.split(",")).filter(EmptyUtil::isNoEmpty)
                    .collect(Collectors.toList());
            String typeField = LOANTYPE_BOND.equals(loanType) ? "investor_entry.e_investortype" : "creditortype";
            filter.and(new QFilter(typeField, "in", types));
        }
        return filter;
    }

    /**
     * 所选债权人条件，未选择债权人时为 null
     */
    public static QFilter getCreditorFilter(Map<String, Object> paramMap, String loanType) {
        DynamicObjectCollection creditors = (DynamicObjectCollection) paramMap.get("filter_creditor");
        if (EmptyUtil.isEmpty(creditors)) {
            return null;
        }
        // Matching is by primary key. Sl and bond bills look up the bank or investor in their
        // entries instead of the header creditor field.
        List<Object> creditorIds = creditors.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
        String creditorField = "creditor";
        if (LOANTYPE_SL.equals(loanType)) {
            creditorField = "banksyndicate_entry.e_bank";
        } else if (LOANTYPE_BOND.equals(loanType)) {
            creditorField = "investor_entry.e_investorid";
        }
        return new QFilter(creditorField, "in", creditorIds);
    }
}
