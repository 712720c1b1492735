// Stand-in for the treasury framework (kd.tmc.fbp.*), written for this project: orgs of the store. Permission is not
// rebuilt: the authorised orgs are all bos_org records. A view is the bos_org_structure records whose "view" is its
// id; "parent" links within that view give the subordinates.
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.store.DataStore;

public class TmcOrgDataHelper {
    public static long getCurrentOrgId() {
        return RequestContext.get().getOrgId();
    }

    /** All orgs. */
    public static List<Long> getAuthorizedBankOrgId(Long userId, String appId, String formId, String permItem) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject o : DataStore.records("bos_org")) ids.add(o.getLong("id"));
        return ids;
    }

    /** The orgs of the view. */
    public static List<Long> getOrgIds(Long viewId) {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject s : structure(viewId)) ids.add(s.getLong("org"));
        return new ArrayList<>(ids);
    }

    /** Authorised orgs (all) that are in the view, plus their subordinates in it. */
    public static List<Long> getAuthorizedAndSubordinateOrgByView(Long viewId, Long userId, String appId, String formId,
                                                                  String permItem, boolean includeSelf, boolean unused) {
        List<Long> orgs = getOrgIds(viewId);
        orgs.retainAll(getAuthorizedBankOrgId(userId, appId, formId, permItem));
        return getAllSubordinateOrgsForCache(viewId, orgs, true);
    }

    public static List<Long> getAllSubordinateOrgs(Long viewId, List<Long> orgIds, boolean includeSelf, boolean unused) {
        return getAllSubordinateOrgsForCache(viewId, orgIds, includeSelf);
    }

    /** All orgs below the given ones in the view (by "parent" links), with the given ones when includeSelf. */
    public static List<Long> getAllSubordinateOrgsForCache(Long viewId, List<Long> orgIds, boolean includeSelf) {
        List<DynamicObject> links = structure(viewId);
        Set<Long> out = new LinkedHashSet<>();
        List<Long> todo = new ArrayList<>();
        if (orgIds != null) for (Object o : orgIds) todo.add(((Number) o).longValue());
        if (includeSelf) out.addAll(todo);
        for (int i = 0; i < todo.size(); i++) {
            for (DynamicObject s : links) {
                long org = s.getLong("org");
                if (s.getLong("parent") == todo.get(i) && !todo.contains(org)) {
                    todo.add(org);
                    out.add(org);
                }
            }
        }
        return new ArrayList<>(out);
    }

    private static List<DynamicObject> structure(Long viewId) {
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject s : DataStore.records("bos_org_structure")) {
            if (viewId != null && s.getLong("view") == viewId) list.add(s);
        }
        return list;
    }
}
