// Stand-in for the host platform (kd.bos.*), written for this project: whole records from the JSON store.
// The selected fields are ignored: every field of the record is there.
package kd.bos.servicehelper;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.DataStore;

public class BusinessDataServiceHelper {
    /** The first matching record, or null. */
    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        List<DynamicObject> list = DataStore.find(entity, filters, null);
        return list.isEmpty() ? null : list.get(0);
    }

    /** Matching records, ordered like "period.ID DESC". */
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy) {
        return DataStore.find(entity, filters, orderBy).toArray(new DynamicObject[0]);
    }

    /** The record with this id, or null. */
    public static DynamicObject loadSingle(Object pk, String entity, String fields) {
        return DataStore.loadObject(entity, pk);
    }
}
