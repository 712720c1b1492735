// Stand-in for the host platform (kd.bos.*), written for this project: object mapping of DataSet rows.
package kd.bos.orm;

import java.util.LinkedHashMap;
import java.util.Map;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    /** Reads the data set: one plain object per row, keyed by field name. */
    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds) {
        String[] names = ds.getRowMeta().getFieldNames();
        DynamicObjectCollection out = new DynamicObjectCollection();
        for (Row row : ds) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (int i = 0; i < names.length; i++) m.put(names[i], row.get(i));
            out.add(new DynamicObject("", m));
        }
        return out;
    }
}
