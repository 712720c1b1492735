/*
 * Passes the cash management initialisation lookup for an organisation to
 * AcctBalanceServiceHelper.getSystemStatusCtrol and returns its record.
 */
package kd.tmc.mon.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.mon.report.helper.AcctBalanceServiceHelper;

public class PeriodHelper {

    /**
     * 组织的现金管理初始化信息（含汇率表、本位币、期间类型），没有时为 null
     */
    public static DynamicObject getCasInitInfo(Long orgId) {
        return AcctBalanceServiceHelper.getSystemStatusCtrol(orgId);
    }
}
