// Stand-in for the host platform (kd.bos.*), written for this project: a query condition tested by the JSON store.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import kd.bos.algo.expr.Expr;
import kd.bos.dataentity.entity.DynamicObject;

/** prop cp value; and/or change this filter in place and combine left to right. */
public class QFilter implements Serializable {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nested = new ArrayList<>(); // {"and"|"or", QFilter}

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase().replaceAll("\\s+", " ");
        this.value = value;
    }

    public QFilter and(QFilter f) {
        return join("and", f);
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter f) {
        return join("or", f);
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    private QFilter join(String op, QFilter f) {
        if (f != null) nested.add(new Object[]{op, f.copy()});
        return this;
    }

    public QFilter copy() {
        QFilter c = new QFilter(property, cp, value);
        for (Object[] n : nested) c.nested.add(new Object[]{n[0], ((QFilter) n[1]).copy()});
        return c;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** The property paths this filter reads. */
    public Set<String> fieldNames() {
        Set<String> names = new LinkedHashSet<>();
        names.add(property);
        for (Object[] n : nested) names.addAll(((QFilter) n[1]).fieldNames());
        return names;
    }

    /** Whether a row passes; the resolver maps a property path to its value (a reference gives its id). */
    public boolean test(Function<String, Object> resolver) {
        boolean r = match(resolver.apply(property));
        for (Object[] n : nested) {
            boolean t = ((QFilter) n[1]).test(resolver);
            r = "and".equals(n[0]) ? r && t : r || t;
        }
        return r;
    }

    private boolean match(Object v) {
        switch (cp) {
            case "in": return v != null && in(v);
            case "not in": return v != null && !in(v);
            case "is null": return v == null;
            case "is not null": return v != null;
            default: break;
        }
        Object w = id(value);
        boolean ne = "!=".equals(cp) || "<>".equals(cp);
        if (w == null) return "=".equals(cp) ? v == null : ne && v != null;
        if (v == null) return false;
        return Expr.holds(cp, Expr.compare(v, w));
    }

    private boolean in(Object v) {
        Collection<?> list = value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
        for (Object o : list) if (Expr.valueEquals(v, id(o))) return true;
        return false;
    }

    private static Object id(Object o) {
        return o instanceof DynamicObject ? ((DynamicObject) o).getPkValue() : o;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("(" + property + " " + cp + " "
                + (value instanceof Object[] ? Arrays.toString((Object[]) value) : value));
        for (Object[] n : nested) b.append(' ').append(n[0]).append(' ').append(n[1]);
        return b.append(')').toString();
    }
}
