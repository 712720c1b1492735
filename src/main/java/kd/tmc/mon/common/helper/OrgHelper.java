/*
 * Resolves per-organisation lookups for reports. The main currency comes from the cash management
 * initialisation record fetched through PeriodHelper, and getFisBankRollOrg returns the org id
 * only when the user's authorised bank orgs contain it.
 */
package kd.tmc.mon.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;

public class OrgHelper {

    /**
     * 组织本位币：取现金管理初始化的本位币，没有初始化时为 null
     */
    public static DynamicObject getMainCurrency(Long orgId) {
        DynamicObject initInfo = PeriodHelper.getCasInitInfo(orgId);
        return initInfo == null ? null : initInfo.getDynamicObject("standardcurrency");
    }

    /**
     * 资金组织：当前用户对该组织有权限时返回该组织，否则为 null
     */
    public static Long getFisBankRollOrg(long orgId, String appId, long userId, String permItem, String formId) {
        return TmcOrgDataHelper.getAuthorizedBankOrgId(userId, appId, formId, permItem).contains(orgId) ? orgId : null;
    }
}
