// Stand-in for the host platform's kd.bos.algo, written for this project.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;
import kd.bos.algo.expr.Expr;

/** One row of a DataSet: values by field name (case-insensitive) or index. */
public class Row {
    private final RowMeta meta;
    private final Object[] values;

    public Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String field) {
        return values[DataSet.index(meta, field)];
    }

    public int size() {
        return values.length;
    }

    public String getString(String field) {
        return text(get(field));
    }

    public String getString(int index) {
        return text(values[index]);
    }

    private static String text(Object v) {
        return v == null ? null : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : String.valueOf(v);
    }

    public BigDecimal getBigDecimal(String field) {
        Object v = get(field);
        return v == null ? null : Expr.toDecimal(v);
    }

    public Long getLong(String field) {
        BigDecimal d = getBigDecimal(field);
        return d == null ? null : d.longValue();
    }

    public Integer getInteger(String field) {
        BigDecimal d = getBigDecimal(field);
        return d == null ? null : d.intValue();
    }

    public Double getDouble(String field) {
        BigDecimal d = getBigDecimal(field);
        return d == null ? null : d.doubleValue();
    }

    public Boolean getBoolean(String field) {
        Object v = get(field);
        return v == null ? null : Expr.isTrue(v);
    }

    public Date getDate(String field) {
        return (Date) get(field);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < values.length; i++) {
            Object v = values[i];
            sb.append(i == 0 ? "" : ", ").append(meta.getField(i).getName()).append('=')
                    .append(v instanceof BigDecimal ? ((BigDecimal) v).toPlainString()
                            : v instanceof Date ? new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(v).replace(" 00:00:00", "") : v);
        }
        return sb.append('}').toString();
    }
}
