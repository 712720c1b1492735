// Stand-in for the host platform's kd.bos.algo, written for this project.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.*;
import kd.bos.algo.expr.Expr;

/** groupBy(keys).sum(..)/max(..).finish(): one row per distinct key (first-seen order); no aggregate = distinct. */
public class GroupbyDataSet {
    private final DataSet src;
    private final String[] keys;
    private final List<String[]> aggs = new ArrayList<>(); // {kind, expr, alias}

    GroupbyDataSet(DataSet src, String[] keys) {
        this.src = src;
        this.keys = keys;
    }

    public GroupbyDataSet sum(String field) {
        return sum(field, field);
    }

    public GroupbyDataSet sum(String expr, String alias) {
        aggs.add(new String[]{"sum", expr, alias});
        return this;
    }

    /**
     * Only sum and max exist in this stub, while the platform's GroupbyDataSet also offers other
     * aggregates such as min, count and avg.
     */
    public GroupbyDataSet max(String field) {
        aggs.add(new String[]{"max", field, field});
        return this;
    }

    public DataSet finish() {
        RowMeta meta = src.getRowMeta();
        int nk = keys.length, n = nk + aggs.size();
        int[] idx = new int[nk];
        for (int i = 0; i < nk; i++) idx[i] = DataSet.index(meta, keys[i]);
        Expr[] exprs = new Expr[aggs.size()];
        for (int i = 0; i < exprs.length; i++) exprs[i] = DataSet.check(Expr.parse(aggs.get(i)[1]), f -> meta.getFieldIndex(f) < 0 ? null : DataType.UnknownType);
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        for (Object[] r : src.allRows()) {
            List<Object> key = new ArrayList<>();
            for (int i : idx) key.add(norm(r[i]));
            Object[] g = groups.get(key);
            if (g == null) {
                g = new Object[n];
                for (int i = 0; i < nk; i++) g[i] = r[idx[i]];
                groups.put(key, g);
            }
            for (int a = 0; a < exprs.length; a++) {
                Object v = exprs[a].eval(DataSet.resolver(meta, r)), cur = g[nk + a];
                if (v == null) continue;
                String kind = aggs.get(a)[0];
                if (cur == null) g[nk + a] = v;
                else if (kind.equals("sum")) g[nk + a] = Expr.add(cur, v);
                else if (Expr.compare(v, cur) > 0) g[nk + a] = v;
            }
        }
        List<Object[]> out = new ArrayList<>(groups.values());
        Field[] fields = new Field[n];
        for (int i = 0; i < nk; i++) fields[i] = new Field(keys[i], meta.getField(idx[i]).getDataType());
        for (int a = 0; a < exprs.length; a++) {
            DataType t = DataSet.inferType(out, nk + a, null);
            String f = exprs[a].fieldName();
            if (t == DataType.UnknownType && f != null && meta.getFieldIndex(f) >= 0) t = meta.getField(meta.getFieldIndex(f)).getDataType();
            fields[nk + a] = new Field(aggs.get(a)[2], t);
        }
        return new DataSet(new RowMeta(fields), out);
    }

    /** Group key value: numbers by value (5 = 5.00), others as they are. */
    private static Object norm(Object v) {
        if (!(v instanceof Number)) return v;
        BigDecimal d = Expr.toDecimal(v);
        return d.signum() == 0 ? BigDecimal.ZERO : d.stripTrailingZeros();
    }
}
