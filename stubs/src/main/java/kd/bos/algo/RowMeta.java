// Stand-in for the host platform's kd.bos.algo, written for this project.
package kd.bos.algo;

/** The columns of a DataSet; names match case-insensitively and may hold dots. */
public class RowMeta {
    private final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
    }

    public RowMeta(String[] names, DataType[] types) {
        fields = new Field[names.length];
        for (int i = 0; i < names.length; i++) fields[i] = new Field(names[i], types == null || i >= types.length ? null : types[i]);
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) names[i] = fields[i].getName();
        return names;
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public Field getField(int i) {
        return fields[i];
    }

    public int getFieldCount() {
        return fields.length;
    }

    /** Index of a field by name (case-insensitive), or -1. */
    public int getFieldIndex(String name) {
        for (int i = 0; i < fields.length; i++) if (fields[i].getName().equalsIgnoreCase(name)) return i;
        return -1;
    }

    @Override
    public String toString() {
        return java.util.Arrays.toString(fields);
    }
}
