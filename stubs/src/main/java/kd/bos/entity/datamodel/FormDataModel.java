// Stand-in for the host platform (kd.bos.*), written for this project: form data model.
package kd.bos.entity.datamodel;

import java.lang.reflect.Array;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.orm.store.DataStore;

/**
 * The values of a form's fields, per the form definition: each field has a key, a type (combo, mulcombo, date,
 * checkbox, basedata, mulbasedata), a base-data entity and a default. Base data holds the
 * DynamicObject; multi base data holds rows whose "fbasedataid" is the base-data object; checkboxes default to false;
 * combo fields hold strings ("" when empty; a multi combo holds a comma list).
 */
public class FormDataModel {
    private final Map<String, Map<String, Object>> fields = new LinkedHashMap<>();
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Consumer<PropertyChangedArgs> listener;

    public FormDataModel(List<? extends Map<String, Object>> fieldDefs) {
        for (Map<String, Object> def : fieldDefs) fields.put((String) def.get("key"), def);
    }

    /** Sets every field to its default, without change events. */
    public void createNewData() {
        for (String key : fields.keySet()) values.put(key, convert(key, fields.get(key).get("default")));
    }

    public void setPropertyChangedListener(Consumer<PropertyChangedArgs> listener) {
        this.listener = listener;
    }

    public List<String> getFieldKeys() {
        return new ArrayList<>(fields.keySet());
    }

    public String getFieldType(String key) {
        return (String) def(key).get("type");
    }

    public Object getValue(String key) {
        def(key);
        return values.get(key);
    }

    /** Sets a value (converted to the field's type); a change fires propertyChanged. */
    public void setValue(String key, Object value) {
        setValue(key, value, true);
    }

    public void setValue(String key, Object value, boolean fireEvent) {
        Object old = values.get(key);
        Object now = convert(key, value);
        values.put(key, now);
        if (fireEvent && listener != null && !Objects.equals(identity(old), identity(now))) {
            listener.accept(new PropertyChangedArgs(key));
        }
    }

    private Map<String, Object> def(String key) {
        Map<String, Object> def = fields.get(key);
        if (def == null) throw new IllegalArgumentException("the form has no field " + key);
        return def;
    }

    private Object convert(String key, Object v) {
        String type = getFieldType(key);
        String entity = (String) def(key).get("entity");
        if ("checkbox".equals(type)) {
            if (v instanceof Number) return ((Number) v).intValue() != 0;
            return v != null && Boolean.parseBoolean(String.valueOf(v));
        }
        boolean text = !type.contains("basedata") && !"date".equals(type);
        if (v == null || "".equals(v)) return text ? "" : null;
        switch (type) {
            case "basedata":
                return toBaseData(entity, v);
            case "mulbasedata":
                DynamicObjectCollection rows = new DynamicObjectCollection();
                for (Object item : items(v)) {
                    DynamicObject obj = toBaseData(entity, item);
                    if (obj == null) continue;
                    Map<String, Object> row = new HashMap<>();
                    row.put("fbasedataid", obj);
                    row.put("fbasedataid_id", obj.getPkValue());
                    rows.add(new DynamicObject(key, row));
                }
                return rows;
            case "date":
                if (v instanceof Date) return v;
                if (v instanceof Number) return new Date(((Number) v).longValue());
                try {
                    return new SimpleDateFormat("yyyy-MM-dd").parse(String.valueOf(v));
                } catch (ParseException e) {
                    throw new IllegalArgumentException(key + ": not a date yyyy-MM-dd: " + v);
                }
            default:
                if (v instanceof String) return v;
                List<Object> parts = items(v);
                StringBuilder sb = new StringBuilder();
                for (Object p : parts) sb.append(sb.length() > 0 ? "," : "").append(p);
                return sb.toString();
        }
    }

    /** A base-data object from an object, a row holding one, or an id (number or numeric string). */
    private static DynamicObject toBaseData(String entity, Object v) {
        if (v instanceof DynamicObject) {
            Object inner = ((DynamicObject) v).get("fbasedataid");
            return inner instanceof DynamicObject ? (DynamicObject) inner : (DynamicObject) v;
        }
        String text = String.valueOf(v).trim();
        if (text.isEmpty()) return null;
        long id = v instanceof Number ? ((Number) v).longValue() : Long.parseLong(text);
        return DataStore.loadObject(entity, id);
    }

    /** The elements of a collection, an array or a comma list. */
    private static List<Object> items(Object v) {
        List<Object> out = new ArrayList<>();
        if (v instanceof Collection) {
            out.addAll((Collection<?>) v);
        } else if (v.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(v); i++) out.add(Array.get(v, i));
        } else {
            for (String s : String.valueOf(v).split(",")) if (!s.trim().isEmpty()) out.add(s.trim());
        }
        return out;
    }

    /** What a change is judged on: ids for base data. */
    private static Object identity(Object v) {
        if (v instanceof DynamicObject) return ((DynamicObject) v).getPkValue();
        if (v instanceof DynamicObjectCollection) {
            List<Object> ids = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) v) ids.add(identity(row.get("fbasedataid")));
            return ids;
        }
        return v;
    }
}
