// Stand-in for the host platform (kd.bos.*), written for this project: queries over the JSON store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.DataStore;

public class QueryServiceHelper {
    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters,
                                       String orderBy) {
        DataStore.Result r = DataStore.select(entity, selectFields, filters, orderBy);
        DataSetBuilder b = Algo.create(algoKey).createDataSetBuilder(new RowMeta(r.names, r.types));
        for (Object[] row : r.rows) b.append(row);
        return b.build();
    }

    /** The rows of queryDataSet as plain objects keyed by column name. */
    public static DynamicObjectCollection query(String algoKey, String entity, String selectFields,
                                                QFilter[] filters, String orderBy) {
        DataStore.Result r = DataStore.select(entity, selectFields, filters, orderBy);
        DynamicObjectCollection out = new DynamicObjectCollection();
        for (Object[] row : r.rows) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (int i = 0; i < r.names.length; i++) m.put(r.names[i], row[i]);
            out.add(new DynamicObject(entity, m));
        }
        return out;
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, entity, selectFields, filters, null);
    }

    /** Distinct ids of the matching records; limit 0 means all. */
    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int limit) {
        Set<Object> ids = new LinkedHashSet<>();
        for (Object[] row : DataStore.select(entity, "id", filters, orderBy).rows) {
            if (limit > 0 && ids.size() >= limit) break;
            ids.add(row[0]);
        }
        return new ArrayList<>(ids);
    }
}
