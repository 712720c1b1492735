// Stand-in for the host platform's kd.bos.algo, written for this project.
package kd.bos.algo;

import java.util.*;
import java.util.function.Function;
import kd.bos.algo.expr.Expr;

/** join(..).on(leftField, rightField)...select(..).finish(); keys equal by value, null never matches. */
public class JoinDataSet {
    private final DataSet left, right;
    private final JoinType type;
    private final List<String[]> keys = new ArrayList<>();
    private String[] leftItems, rightItems, allItems;

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type == null ? JoinType.INNER : type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        keys.add(new String[]{leftField, rightField});
        return this;
    }

    /** Items of the left set, then items of the right set (each "expr", "expr alias" or "expr as alias"). */
    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        leftItems = leftFields;
        rightItems = rightFields;
        return this;
    }

    /** Items over both sides: a name is looked up in the left set first, then the right. */
    public JoinDataSet select(String... fields) {
        allItems = fields;
        return this;
    }

    public DataSet finish() {
        RowMeta lm = left.getRowMeta(), rm = right.getRowMeta();
        int[] li = new int[keys.size()], ri = new int[keys.size()];
        for (int k = 0; k < li.length; k++) {
            li[k] = DataSet.index(lm, keys.get(k)[0]);
            ri[k] = DataSet.index(rm, keys.get(k)[1]);
        }
        List<Object[][]> pairs = new ArrayList<>();
        for (Object[] l : left.allRows()) {
            boolean hit = false;
            for (Object[] r : right.allRows()) {
                boolean eq = true;
                for (int k = 0; k < li.length && eq; k++) eq = Expr.valueEquals(l[li[k]], r[ri[k]]);
                if (!eq) continue;
                hit = true;
                pairs.add(new Object[][]{l, r});
            }
            if (!hit && type == JoinType.LEFT) pairs.add(new Object[][]{l, null});
        }
        if (allItems == null && leftItems == null) {
            List<String> rest = new ArrayList<>();
            for (String f : rm.getFieldNames()) if (lm.getFieldIndex(f) < 0) rest.add(f);
            leftItems = lm.getFieldNames();
            rightItems = rest.toArray(new String[0]);
        }
        List<Function<String, Object>> lr = new ArrayList<>(), rr = new ArrayList<>(), both = new ArrayList<>();
        for (Object[][] p : pairs) {
            Function<String, Object> a = DataSet.resolver(lm, p[0]), b = res(rm, p[1]);
            lr.add(a);
            rr.add(b);
            both.add(name -> lm.getFieldIndex(name) >= 0 ? a.apply(name) : b.apply(name));
        }
        if (allItems != null) {
            return DataSet.project(Expr.splitSelect(allItems), both, name -> {
                int i = lm.getFieldIndex(name);
                return i >= 0 ? lm.getField(i).getDataType() : type(rm, name);
            });
        }
        DataSet a = DataSet.project(Expr.splitSelect(leftItems), lr, name -> type(lm, name));
        DataSet b = DataSet.project(Expr.splitSelect(rightItems), rr, name -> type(rm, name));
        List<Field> fields = new ArrayList<>(Arrays.asList(a.getRowMeta().getFields()));
        fields.addAll(Arrays.asList(b.getRowMeta().getFields()));
        List<Object[]> out = new ArrayList<>();
        for (int i = 0; i < pairs.size(); i++) {
            Object[] x = a.allRows().get(i), y = b.allRows().get(i), v = Arrays.copyOf(x, x.length + y.length);
            System.arraycopy(y, 0, v, x.length, y.length);
            out.add(v);
        }
        return new DataSet(new RowMeta(fields.toArray(new Field[0])), out);
    }

    private static DataType type(RowMeta m, String name) {
        int i = m.getFieldIndex(name);
        return i < 0 ? null : m.getField(i).getDataType();
    }

    /** Resolver of the right side; a missing row (left join) gives null for its fields. */
    private static Function<String, Object> res(RowMeta m, Object[] row) {
        if (row != null) return DataSet.resolver(m, row);
        return name -> {
            DataSet.index(m, name);
            return null;
        };
    }
}
