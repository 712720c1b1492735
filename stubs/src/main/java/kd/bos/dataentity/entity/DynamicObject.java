// Stand-in for the host platform (kd.bos.*), written for this project: a record, base-data reference, entry row or
// query row held as named values.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObject extends DataEntityBase {
    private final String entityName;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(String entityName, Map<String, Object> values) {
        this.entityName = entityName;
        if (values != null) this.values.putAll(values);
    }

    @Override
    public Object getPkValue() {
        return get("id");
    }

    /** A field by name (case-insensitive); a dotted path follows references ("org.name"); "x.id" of a plain id is x. */
    public Object get(String path) {
        String k = key(path);
        if (k != null) return values.get(k);
        int dot = path.indexOf('.');
        if (dot < 0) return null;
        Object head = get(path.substring(0, dot));
        String rest = path.substring(dot + 1);
        if (head instanceof DynamicObject) return ((DynamicObject) head).get(rest);
        return head != null && !(head instanceof Collection) && "id".equalsIgnoreCase(rest) ? head : null;
    }

    public void set(String name, Object value) {
        String k = key(name);
        values.put(k == null ? name : k, value);
    }

    private String key(String name) {
        if (values.containsKey(name)) return name;
        for (String k : values.keySet()) if (k.equalsIgnoreCase(name)) return k;
        return null;
    }

    /** The value with a reference replaced by its id. */
    private Object scalar(String path) {
        Object v = get(path);
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    public long getLong(String path) {
        Object v = scalar(path);
        if (v instanceof Number) return ((Number) v).longValue();
        return v == null || v.toString().trim().isEmpty() ? 0L : new BigDecimal(v.toString().trim()).longValue();
    }

    public int getInt(String path) {
        return (int) getLong(path);
    }

    public String getString(String path) {
        Object v = scalar(path);
        return v == null ? null : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : String.valueOf(v);
    }

    public boolean getBoolean(String path) {
        Object v = scalar(path);
        if (v instanceof Boolean) return (Boolean) v;
        if (v instanceof Number) return ((Number) v).doubleValue() != 0;
        return v != null && ("1".equals(v) || "true".equalsIgnoreCase(v.toString()));
    }

    public Date getDate(String path) {
        Object v = get(path);
        return v instanceof Date ? (Date) v : null;
    }

    /** The value as BigDecimal; null gives zero. */
    public BigDecimal getBigDecimal(String path) {
        Object v = scalar(path);
        if (v instanceof BigDecimal) return (BigDecimal) v;
        return v == null || v.toString().trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(v.toString().trim());
    }

    /** A reference; one held as a plain id gives an object with only that id. */
    public DynamicObject getDynamicObject(String path) {
        Object v = get(path);
        if (v instanceof DynamicObject) return (DynamicObject) v;
        if (v == null || v instanceof Collection) return null;
        return new DynamicObject(path, Collections.<String, Object>singletonMap("id", v));
    }

    /** Entry rows; empty when the field is absent. */
    public DynamicObjectCollection getDynamicObjectCollection(String path) {
        Object v = get(path);
        return v instanceof DynamicObjectCollection ? (DynamicObjectCollection) v : new DynamicObjectCollection();
    }

    @Override
    public String toString() {
        return entityName + values;
    }
}
