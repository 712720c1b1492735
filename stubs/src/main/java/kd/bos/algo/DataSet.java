// Stand-in for the host platform's kd.bos.algo, written for this project.
package kd.bos.algo;

import java.util.*;
import java.util.function.Function;
import kd.bos.algo.expr.Expr;

/**
 * In-memory rows with a RowMeta. Operations never change their source and read all rows;
 * hasNext/next/iterator move this reader's cursor only; copy() is an independent reader.
 */
public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private final RowMeta meta;
    private final List<Object[]> rows;
    private int cursor;

    DataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    List<Object[]> allRows() {
        return rows;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    public DataSet copy() {
        return new DataSet(meta, rows);
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    /**
     * Each operation in this stub reads the stored rows whatever the cursor is, so a set that was
     * already iterated can still be filtered, selected or copied and read again. On the platform a
     * DataSet can be traversed only once, so code that reuses a set after reading it may behave
     * differently there.
     */
    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) throw new NoSuchElementException();
        return new Row(meta, rows.get(cursor++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    /**
     * Empty body: on the platform, closing a DataSet releases what the set holds and a set should
     * be closed after use, while this stub frees nothing, so a missing close has no visible effect
     * here.
     */
    @Override
    public void close() {
        // rows are shared with derived sets; nothing to free
    }

    /** Resolver of field names over one row of a meta (case-insensitive). */
    static Function<String, Object> resolver(RowMeta meta, Object[] row) {
        return name -> row[index(meta, name)];
    }

    /** Evaluates select items {expr, alias} over the rows; plain fields keep their type. */
    static DataSet project(List<String[]> items, List<Function<String, Object>> resolvers, Function<String, DataType> typeOf) {
        int n = items.size();
        Expr[] exprs = new Expr[n];
        for (int i = 0; i < n; i++) exprs[i] = check(Expr.parse(items.get(i)[0]), typeOf);
        List<Object[]> out = new ArrayList<>();
        for (Function<String, Object> r : resolvers) {
            Object[] v = new Object[n];
            for (int i = 0; i < n; i++) v[i] = exprs[i].eval(r);
            out.add(v);
        }
        Field[] fields = new Field[n];
        for (int i = 0; i < n; i++) {
            String f = exprs[i].fieldName();
            DataType t = f == null ? null : typeOf.apply(f);
            if (t == DataType.UnknownType) t = null;
            fields[i] = new Field(items.get(i)[1], t != null ? t : inferType(out, i, exprs[i]));
            if (t == null && fields[i].getDataType() == DataType.BigDecimalType)
                for (Object[] v : out) if (v[i] instanceof Number) v[i] = Expr.toDecimal(v[i]);
        }
        return new DataSet(new RowMeta(fields), out);
    }

    /** Fails early (also on empty sets) when the expression names a field that does not exist. */
    static Expr check(Expr e, Function<String, DataType> typeOf) {
        for (String f : e.fieldNames()) if (typeOf.apply(f) == null) throw new IllegalArgumentException("No field '" + f + "' for " + e.text());
        return e;
    }

    static DataType inferType(List<Object[]> rows, int col, Expr e) {
        DataType t = null;
        for (Object[] r : rows) {
            DataType d = DataType.of(r[col]);
            if (d == DataType.UnknownType) continue;
            if (t == null || t == d) t = d;
            else if (r[col] instanceof Number && t != DataType.StringType && t != DataType.BooleanType && t != DataType.DateType)
                t = DataType.BigDecimalType;
            else return DataType.UnknownType;
        }
        if (t == null && e != null) {
            try {
                t = DataType.of(e.eval(name -> null));
            } catch (RuntimeException ex) {
                t = DataType.UnknownType;
            }
        }
        return t == null ? DataType.UnknownType : t;
    }

    private List<Function<String, Object>> resolvers() {
        List<Function<String, Object>> list = new ArrayList<>();
        for (Object[] r : rows) list.add(resolver(meta, r));
        return list;
    }

    private DataType typeOf(String name) {
        int i = meta.getFieldIndex(name);
        return i < 0 ? null : meta.getField(i).getDataType();
    }

    /** Items as an array, varargs or one comma list: expr, "expr alias", "expr as alias". */
    public DataSet select(String... items) {
        return project(Expr.splitSelect(items), resolvers(), this::typeOf);
    }

    public DataSet filter(String condition) {
        Expr e = check(Expr.parse(condition), this::typeOf);
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows) if (Expr.isTrue(e.eval(resolver(meta, r)))) out.add(r);
        return new DataSet(meta, out);
    }

    public DataSet filter(FilterFunction f) {
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows) if (f.test(new Row(meta, r))) out.add(r);
        return new DataSet(meta, out);
    }

    public DataSet where(String condition) {
        return filter(condition);
    }

    public DataSet addField(String expr, String alias) {
        return addFields(new String[]{expr}, new String[]{alias});
    }

    public DataSet addFields(String[] exprs, String[] aliases) {
        List<String[]> items = new ArrayList<>();
        for (String f : meta.getFieldNames()) items.add(new String[]{f, f});
        for (int i = 0; i < exprs.length; i++) items.add(new String[]{exprs[i], aliases[i]});
        return project(items, resolvers(), this::typeOf);
    }

    public DataSet updateField(String field, String expr) {
        return updateFields(new String[]{field}, new String[]{expr});
    }

    public DataSet updateFields(String[] fields, String[] exprs) {
        List<String[]> items = new ArrayList<>();
        Set<Integer> changed = new HashSet<>();
        for (String f : meta.getFieldNames()) items.add(new String[]{f, f});
        for (int i = 0; i < fields.length; i++) {
            int k = index(fields[i]);
            items.get(k)[0] = exprs[i];
            changed.add(k);
        }
        return project(items, resolvers(), name -> changed.contains(meta.getFieldIndex(name)) ? DataType.UnknownType : typeOf(name));
    }

    public DataSet removeFields(String... fields) {
        Set<Integer> drop = new HashSet<>();
        for (String f : fields) drop.add(index(f));
        List<String> keep = new ArrayList<>();
        for (int i = 0; i < meta.getFieldCount(); i++) if (!drop.contains(i)) keep.add(meta.getField(i).getName());
        return select(keep.toArray(new String[0]));
    }

    private int index(String field) {
        return index(meta, field);
    }

    /** Index of a field of the meta; a missing field fails. */
    static int index(RowMeta meta, String field) {
        int i = meta.getFieldIndex(field);
        if (i < 0) throw new IllegalArgumentException("No field '" + field + "' in " + meta);
        return i;
    }

    public GroupbyDataSet groupBy(String... fields) {
        return new GroupbyDataSet(this, fields == null ? new String[0] : fields);
    }

    public JoinDataSet join(DataSet right) {
        return join(right, JoinType.INNER);
    }

    public JoinDataSet join(DataSet right, JoinType type) {
        return new JoinDataSet(this, right, type);
    }

    public JoinDataSet leftJoin(DataSet right) {
        return join(right, JoinType.LEFT);
    }

    /** Rows of this set then of the others, by position. */
    public DataSet union(DataSet... others) {
        List<Object[]> out = new ArrayList<>(rows);
        for (DataSet o : others) {
            if (o.meta.getFieldCount() != meta.getFieldCount())
                throw new IllegalArgumentException("Union of different column counts: " + meta + " / " + o.meta);
            out.addAll(o.rows);
        }
        return new DataSet(meta, out);
    }

    /** Stable sort by "field [asc|desc]" items; null sorts lowest. */
    public DataSet orderBy(String... items) {
        List<Object[]> out = new ArrayList<>(rows);
        Comparator<Object[]> cmp = (a, b) -> 0;
        for (String item : items) {
            String[] p = item.trim().split("\\s+");
            int k = index(p[0]);
            boolean desc = p.length > 1 && p[1].equalsIgnoreCase("desc");
            Comparator<Object[]> c = (a, b) -> Expr.compare(a[k], b[k]);
            cmp = cmp.thenComparing(desc ? c.reversed() : c);
        }
        out.sort(cmp);
        return new DataSet(meta, out);
    }

    public DataSet top(int n) {
        return new DataSet(meta, new ArrayList<>(rows.subList(0, Math.max(0, Math.min(n, rows.size())))));
    }

    /** Number of non-null values of the field (distinct ones when asked). */
    public int count(String field, boolean distinct) {
        int k = index(field);
        List<Object> seen = new ArrayList<>();
        int n = 0;
        for (Object[] r : rows) {
            if (r[k] == null) continue;
            if (distinct) {
                boolean dup = false;
                for (Object s : seen) dup |= Expr.valueEquals(s, r[k]);
                if (dup) continue;
                seen.add(r[k]);
            }
            n++;
        }
        return n;
    }

    public DataSet map(MapFunction f) {
        RowMeta m = f.getResultRowMeta();
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows) {
            Object[] v = f.map(new Row(meta, r));
            out.add(Arrays.copyOf(v, m.getFieldCount()));
        }
        return new DataSet(m, out);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("DataSet" + meta + " " + rows.size() + " rows");
        for (Object[] r : rows) sb.append("\n  ").append(new Row(meta, r));
        return sb.toString();
    }
}
