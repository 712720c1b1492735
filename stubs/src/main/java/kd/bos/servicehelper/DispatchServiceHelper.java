// Stand-in for the host platform (kd.bos.*), written for this project: calls into other modules' services. Only the
// loan interest service is here, as a small working replacement computed from the store.
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.store.DataStore;
import kd.tmc.fbp.common.model.interest.IntBillInfo;

public class DispatchServiceHelper {
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
                                          Object... params) {
        if ("cfm".equals(appId) && "intCalcService".equals(serviceName) && "batchCallLoanInt".equals(methodName)) {
            return batchCallLoanInt((Collection<?>) params[0], (Date) params[1], (Date) params[2]);
        }
        throw new UnsupportedOperationException("No service " + appId + "." + serviceName + "." + methodName);
    }

    /**
     * Simple interest per bill (cfm_loanbill or cfm_loanbill_bond): the sum over days d from max(begin, bizdate) to
     * end (end excluded) of principal(d) x startloanrate / 100 / 360, rounded to 2 decimals. principal(d) is drawamount
     * less the audited repayments (billstatus C) dated on or before d, never below 0. Unknown bills are left out.
     */
    private static Map<Long, IntBillInfo> batchCallLoanInt(Collection<?> billIds, Date begin, Date end) {
        Map<Long, IntBillInfo> out = new HashMap<>();
        for (Object o : billIds) {
            long id = ((Number) o).longValue();
            DynamicObject bill = DataStore.loadObject("cfm_loanbill", id);
            if (bill == null) bill = DataStore.loadObject("cfm_loanbill_bond", id);
            if (bill == null || bill.getDate("bizdate") == null) continue;
            List<Object[]> repaid = new ArrayList<>(); // {LocalDate, amount}
            for (DynamicObject r : DataStore.records("cfm_repaymentbill")) {
                if (!"C".equals(r.getString("billstatus")) || r.getDate("bizdate") == null) continue;
                for (DynamicObject e : r.getDynamicObjectCollection("loans")) {
                    if (e.getLong("e_loanbill") == id) repaid.add(new Object[]{day(r.getDate("bizdate")), e.getBigDecimal("e_repayamount")});
                }
                for (DynamicObject e : r.getDynamicObjectCollection("slentryentity")) {
                    if (e.getLong("s_loanbillno") == id) repaid.add(new Object[]{day(r.getDate("bizdate")), e.getBigDecimal("s_repayamount")});
                }
            }
            LocalDate from = day(bill.getDate("bizdate"));
            if (day(begin).isAfter(from)) from = day(begin);
            BigDecimal sum = BigDecimal.ZERO;
            for (LocalDate d = from; d.isBefore(day(end)); d = d.plusDays(1)) {
                BigDecimal principal = bill.getBigDecimal("drawamount");
                for (Object[] x : repaid) if (!((LocalDate) x[0]).isAfter(d)) principal = principal.subtract((BigDecimal) x[1]);
                if (principal.signum() > 0) sum = sum.add(principal);
            }
            IntBillInfo info = new IntBillInfo();
            info.setAmount(sum.multiply(bill.getBigDecimal("startloanrate")).divide(new BigDecimal(36000), 2, RoundingMode.HALF_UP));
            out.put(id, info);
        }
        return out;
    }

    private static LocalDate day(Date d) {
        return java.time.Instant.ofEpochMilli(d.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
