// Stand-in for the host platform (kd.bos.*), written for this project: the request context, read from the store's
// "context" object.
package kd.bos.context;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.store.DataStore;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();

    public static RequestContext get() {
        return CURRENT;
    }

    /** context.user of the store, 0 when absent. */
    public long getCurrUserId() {
        return id("user");
    }

    /** context.org of the store, 0 when absent. */
    public long getOrgId() {
        return id("org");
    }

    private static long id(String key) {
        Object v = DataStore.contextValue(key);
        if (v instanceof DynamicObject) v = ((DynamicObject) v).getPkValue();
        return v instanceof Number ? ((Number) v).longValue() : 0L;
    }
}
