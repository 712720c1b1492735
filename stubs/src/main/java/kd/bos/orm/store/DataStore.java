// Stand-in for the host platform (kd.bos.*), written for this project: the JSON data store that replaces the host's
// database and object mapping.
package kd.bos.orm.store;

import com.alibaba.fastjson.JSON;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.regex.Pattern;
import kd.bos.algo.DataType;
import kd.bos.algo.expr.Expr;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * Entity name -> records. Numbers without fraction are Long, with fraction BigDecimal; yyyy-MM-dd[ HH:mm:ss]
 * strings are Dates; objects are inline references; arrays are entries. "context" holds user and org.
 */
public final class DataStore {
    private static final Map<String, List<DynamicObject>> ENTITIES = new LinkedHashMap<>();
    private static final Map<String, Object> CONTEXT = new HashMap<>();
    private static final Pattern DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?");

    private DataStore() {
    }

    /** Replaces the store with the JSON file's content. */
    public static void load(Path file) {
        try {
            loadJson(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public static synchronized void loadJson(String json) {
        clear();
        for (Map.Entry<String, Object> e : JSON.parseObject(json).entrySet()) {
            if ("context".equals(e.getKey())) {
                ((Map<String, Object>) e.getValue()).forEach((k, v) -> CONTEXT.put(k, convert(k, v)));
            } else {
                ENTITIES.put(e.getKey(), (DynamicObjectCollection) convert(e.getKey(), e.getValue()));
            }
        }
    }

    public static synchronized void clear() {
        ENTITIES.clear();
        CONTEXT.clear();
    }

    @SuppressWarnings("unchecked")
    private static Object convert(String name, Object v) {
        if (v instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            ((Map<String, Object>) v).forEach((k, x) -> m.put(k, convert(k, x)));
            return new DynamicObject(name, m);
        }
        if (v instanceof List) {
            DynamicObjectCollection c = new DynamicObjectCollection();
            for (Object o : (List<?>) v) {
                if (!(o instanceof Map)) throw new IllegalArgumentException("Rows of '" + name + "' must be objects");
                c.add((DynamicObject) convert(name, o));
            }
            return c;
        }
        if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof BigInteger) {
            return ((Number) v).longValue();
        }
        if (v instanceof Number) return new BigDecimal(v.toString());
        if (v instanceof String && DATE.matcher((String) v).matches()) {
            String s = (String) v;
            try {
                return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
            } catch (ParseException ex) {
                throw new IllegalArgumentException(ex);
            }
        }
        return v;
    }

    /** A value of the "context" object (user, org), or null. */
    public static Object contextValue(String key) {
        return CONTEXT.get(key);
    }

    /** The whole records of an entity (am_accountbank reads bd_accountbanks). */
    public static List<DynamicObject> records(String entity) {
        List<DynamicObject> list = ENTITIES.get(entity);
        if (list == null && "am_accountbank".equals(entity)) list = ENTITIES.get("bd_accountbanks");
        return list == null ? Collections.<DynamicObject>emptyList() : list;
    }

    /** The whole record with this id, or null. */
    public static DynamicObject loadObject(String entity, Object id) {
        for (DynamicObject o : records(entity)) if (Expr.valueEquals(o.getPkValue(), id)) return o;
        return null;
    }

    /** Result of a query: column names, types and rows. */
    public static final class Result {
        public final String[] names;
        public final DataType[] types;
        public final List<Object[]> rows;

        Result(String[] names, DataType[] types, List<Object[]> rows) {
            this.names = names;
            this.types = types;
            this.rows = rows;
        }
    }

    /**
     * Flattens each record over the entries its paths name, keeps the rows every non-null filter accepts, orders
     * them ("a.b desc, c") and evaluates the select items (unaliased paths keep their dotted name).
     */
    public static Result select(String entity, String fields, QFilter[] filters, String orderBy) {
        List<String[]> items = Expr.splitSelect(fields);
        List<Expr> exprs = new ArrayList<>();
        Set<String> paths = new LinkedHashSet<>();
        for (String[] it : items) {
            Expr x = Expr.parse(it[0]);
            exprs.add(x);
            paths.addAll(x.fieldNames());
        }
        List<Flat> rejected = new ArrayList<>();
        List<Flat> kept = flatten(entity, paths, filters, orderBy, rejected);
        int n = items.size();
        String[] names = new String[n];
        DataType[] types = new DataType[n];
        List<Object[]> rows = new ArrayList<>();
        for (Flat f : kept) {
            Object[] row = new Object[n];
            for (int i = 0; i < n; i++) row[i] = exprs.get(i).eval(f);
            rows.add(row);
        }
        // Column types are inferred from the values here, whereas a database result takes them
        // from the schema. A column holding both whole numbers and decimals becomes BigDecimal, so
        // a column of 1 and 2.5 gives BigDecimal 1 and 2.5. A column null on every kept row takes
        // the type its item gives on a row the filters dropped. Failing that, it is UnknownType.
        for (int i = 0; i < n; i++) {
            names[i] = items.get(i)[1];
            types[i] = typeOf(rows, i, exprs.get(i), rejected);
            if (types[i] == DataType.BigDecimalType) for (Object[] r : rows) r[i] = r[i] == null ? null : Expr.toDecimal(r[i]);
        }
        return new Result(names, types, rows);
    }

    /** The whole records with a row that passes the filters, in order. */
    public static List<DynamicObject> find(String entity, QFilter[] filters, String orderBy) {
        Set<DynamicObject> out = Collections.newSetFromMap(new IdentityHashMap<>());
        List<DynamicObject> list = new ArrayList<>();
        for (Flat f : flatten(entity, Collections.<String>emptySet(), filters, orderBy, null)) {
            if (out.add(f.rec)) list.add(f.rec);
        }
        return list;
    }

    private static final List<DataType> NUMBERS = Arrays.asList(DataType.IntegerType, DataType.LongType,
            DataType.BigDecimalType, DataType.DoubleType);

    /** The column's type from its values; a column of nulls takes the type its item gives on the other rows. */
    private static DataType typeOf(List<Object[]> rows, int i, Expr x, List<Flat> others) {
        DataType t = null;
        for (Object[] r : rows) {
            if (r[i] == null) continue;
            DataType d = DataType.of(r[i]);
            if (t == null) t = d;
            else if (t != d && r[i] instanceof Number && NUMBERS.contains(t)) t = DataType.BigDecimalType; // mixed numbers
        }
        for (int k = 0; t == null && k < others.size(); k++) {
            try {
                Object v = x.eval(others.get(k));
                if (v != null) t = DataType.of(v);
            } catch (RuntimeException ignored) {
                // a row the filters dropped may not evaluate; only its type was wanted
            }
        }
        return t == null ? DataType.UnknownType : t;
    }

    private static List<Flat> flatten(String entity, Set<String> paths, QFilter[] filters, String orderBy,
                                      List<Flat> rejected) {
        Set<String> all = new LinkedHashSet<>();
        for (String p : paths) all.add(p.toLowerCase());
        if (filters != null) for (QFilter f : filters) if (f != null) for (String p : f.fieldNames()) all.add(p.toLowerCase());
        List<String[]> order = new ArrayList<>();
        if (orderBy != null) {
            for (String item : orderBy.split(",")) {
                String[] w = item.trim().split("\\s+");
                if (w[0].isEmpty()) continue;
                order.add(w);
                all.add(w[0].toLowerCase());
            }
        }
        List<Flat> kept = new ArrayList<>();
        for (DynamicObject rec : records(entity)) {
            for (Map<String, DynamicObject> ctx : expand(rec, "", all)) {
                Flat f = new Flat(rec, ctx);
                boolean ok = true;
                if (filters != null) for (QFilter q : filters) ok = ok && (q == null || q.test(f));
                if (ok) kept.add(f);
                else if (rejected != null) rejected.add(f);
            }
        }
        // List.sort is stable, so rows that tie on every order item keep store order and
        // entry-expansion order. With no orderBy, that applies to all rows. A database gives no
        // order at all without an ORDER BY.
        kept.sort((a, b) -> {
            for (String[] o : order) {
                int c = Expr.compare(a.apply(o[0]), b.apply(o[0]));
                if (c != 0) return o.length > 1 && "desc".equalsIgnoreCase(o[1]) ? -c : c;
            }
            return 0;
        });
        return kept;
    }

    /** One context per combination of the entry rows the paths name (an empty entry gives no row, i.e. nulls). */
    private static List<Map<String, DynamicObject>> expand(DynamicObject obj, String prefix, Collection<String> paths) {
        Map<String, List<String>> entries = new LinkedHashMap<>();
        for (String p : paths) {
            int dot = p.indexOf('.');
            if (dot > 0 && obj.get(p.substring(0, dot)) instanceof DynamicObjectCollection) {
                entries.computeIfAbsent(p.substring(0, dot), k -> new ArrayList<>()).add(p.substring(dot + 1));
            }
        }
        List<Map<String, DynamicObject>> out = new ArrayList<>();
        out.add(new HashMap<>());
        for (Map.Entry<String, List<String>> e : entries.entrySet()) {
            String key = prefix + e.getKey();
            List<Map<String, DynamicObject>> sub = new ArrayList<>();
            for (DynamicObject row : obj.getDynamicObjectCollection(e.getKey())) {
                for (Map<String, DynamicObject> m : expand(row, key + ".", e.getValue())) {
                    m.put(key, row);
                    sub.add(m);
                }
            }
            if (sub.isEmpty()) sub.add(new HashMap<>());
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> a : out) {
                for (Map<String, DynamicObject> b : sub) {
                    Map<String, DynamicObject> m = new HashMap<>(a);
                    m.putAll(b);
                    next.add(m);
                }
            }
            out = next;
        }
        return out;
    }

    /** A record with one row chosen per entry; maps a path to its value (a reference gives its id). */
    private static final class Flat implements java.util.function.Function<String, Object> {
        final DynamicObject rec;
        final Map<String, DynamicObject> ctx;

        Flat(DynamicObject rec, Map<String, DynamicObject> ctx) {
            this.rec = rec;
            this.ctx = ctx;
        }

        @Override
        public Object apply(String path) {
            Object cur = rec;
            String key = "";
            for (String seg : path.split("\\.")) {
                if (cur instanceof DynamicObject) {
                    Object v = ((DynamicObject) cur).get(seg);
                    key = key.isEmpty() ? seg.toLowerCase() : key + "." + seg.toLowerCase();
                    cur = v instanceof DynamicObjectCollection ? ctx.get(key) : v;
                } else if (cur == null || !"id".equalsIgnoreCase(seg)) {
                    return null;
                }
            }
            return cur instanceof DynamicObject ? ((DynamicObject) cur).getPkValue() : cur;
        }
    }
}
