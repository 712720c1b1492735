// Stand-in for the host platform's kd.bos.algo expression language, written for this project.
package kd.bos.algo.expr;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.function.Function;

/** A parsed SQL-like expression: literals, fields, + - * /, comparisons, and/or/not, is null, in, case, to_char. */
public final class Expr {
    private final String op;      // lit, field, neg, not, and, or, arith (+-*/), cmp (= != < ...), isnull, notnull, in, case, fn
    private final Object value;   // literal value, field name, operator symbol or function name
    private final Expr[] args;
    private String text;

    private Expr(String op, Object value, Expr... args) {
        this.op = op;
        this.value = value;
        this.args = args;
    }

    public static Expr parse(String text) {
        Parser p = new Parser(text);
        Expr e = p.or();
        if (p.pos < p.toks.size()) throw new IllegalArgumentException("Unexpected '" + p.peek() + "' in: " + text);
        e.text = text;
        return e;
    }

    /** The text this expression was parsed from. */
    public String text() {
        return text;
    }

    /** Splits select items into {exprText, alias}. */
    public static List<String[]> splitSelect(String... items) {
        List<String[]> out = new ArrayList<>();
        if (items == null) return out;
        for (String item : items) {
            for (String part : splitTop(item)) {
                String t = part.trim();
                if (t.isEmpty()) continue;
                Parser p = new Parser(t);
                p.or();
                int end = p.pos;
                List<String> rest = p.toks.subList(end, p.toks.size());
                if (rest.isEmpty()) {
                    out.add(new String[]{t, t});
                } else if (rest.size() == 1 || (rest.size() == 2 && rest.get(0).equalsIgnoreCase("as"))) {
                    String alias = rest.get(rest.size() - 1);
                    out.add(new String[]{t.substring(0, p.starts.get(end)).trim(), alias});
                } else {
                    throw new IllegalArgumentException("Bad select item: " + t);
                }
            }
        }
        return out;
    }

    static List<String> splitTop(String s) {
        List<String> parts = new ArrayList<>();
        int depth = 0, from = 0;
        boolean quote = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\'') quote = !quote;
            else if (!quote && c == '(') depth++;
            else if (!quote && c == ')') depth--;
            else if (!quote && depth == 0 && c == ',') {
                parts.add(s.substring(from, i));
                from = i + 1;
            }
        }
        parts.add(s.substring(from));
        return parts;
    }

    public Set<String> fieldNames() {
        Set<String> names = new LinkedHashSet<>();
        collect(names);
        return names;
    }

    private void collect(Set<String> names) {
        if ("field".equals(op)) names.add((String) value);
        for (Expr a : args) a.collect(names);
    }

    /** Returns the field name when this expression is a plain field, else null. */
    public String fieldName() {
        return "field".equals(op) ? (String) value : null;
    }

    public Object eval(Function<String, Object> r) {
        switch (op) {
            case "lit": return value;
            case "field": return r.apply((String) value);
            case "neg": {
                Object v = args[0].eval(r);
                return v == null ? null : arith("-", 0L, v);
            }
            case "not": return !isTrue(args[0].eval(r));
            case "and": return isTrue(args[0].eval(r)) && isTrue(args[1].eval(r));
            case "or": return isTrue(args[0].eval(r)) || isTrue(args[1].eval(r));
            case "isnull": return args[0].eval(r) == null;
            case "notnull": return args[0].eval(r) != null;
            case "arith": return arith((String) value, args[0].eval(r), args[1].eval(r));
            case "cmp": {
                Object a = args[0].eval(r), b = args[1].eval(r);
                if (a == null || b == null) return false;
                return holds((String) value, compare(a, b));
            }
            case "in": {
                Object a = args[0].eval(r);
                for (int i = 1; i < args.length; i++) if (valueEquals(a, args[i].eval(r))) return !Boolean.TRUE.equals(value);
                return Boolean.TRUE.equals(value);
            }
            case "case": {
                int n = args.length;
                for (int i = 0; i + 1 < n; i += 2) if (isTrue(args[i].eval(r))) return args[i + 1].eval(r);
                return n % 2 == 1 ? args[n - 1].eval(r) : null;
            }
            default: { // to_char(value, 'javaDatePattern')
                Object v = args[0].eval(r);
                if (v == null) return null;
                if (v instanceof Date) return new SimpleDateFormat(String.valueOf(args[1].eval(r))).format((Date) v);
                return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : String.valueOf(v);
            }
        }
    }

    /** a + b with the expression rules (Long + Long stays Long; null gives null). */
    public static Object add(Object a, Object b) {
        return arith("+", a, b);
    }

    static Object arith(String o, Object a, Object b) {
        if (a == null || b == null) return null;
        if (o.equals("+") && (a instanceof String || b instanceof String)) return String.valueOf(a) + b;
        if (!o.equals("/") && isIntegral(a) && isIntegral(b)) {
            long x = ((Number) a).longValue(), y = ((Number) b).longValue();
            return o.equals("+") ? x + y : o.equals("-") ? x - y : x * y;
        }
        BigDecimal x = toDecimal(a), y = toDecimal(b);
        if (x == null || y == null) throw new IllegalArgumentException("Not a number: " + (x == null ? a : b));
        switch (o) {
            case "+": return x.add(y);
            case "-": return x.subtract(y);
            case "*": return x.multiply(y);
            default:
                if (y.signum() == 0) return null;
                BigDecimal q = x.divide(y, MathContext.DECIMAL128).stripTrailingZeros();
                return q.scale() < 0 ? q.setScale(0) : q;
        }
    }

    private static boolean isIntegral(Object v) {
        return v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte;
    }

    /** Number (or numeric string) as BigDecimal, else null. */
    public static BigDecimal toDecimal(Object v) {
        if (v instanceof BigDecimal) return (BigDecimal) v;
        if (isIntegral(v)) return BigDecimal.valueOf(((Number) v).longValue());
        if (v instanceof Number) return new BigDecimal(v.toString());
        if (v instanceof String) {
            try {
                return new BigDecimal(((String) v).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    public static int compare(Object a, Object b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        if ((a instanceof Number || b instanceof Number) && !(a instanceof Boolean || b instanceof Boolean)) {
            BigDecimal x = toDecimal(a), y = toDecimal(b);
            if (x != null && y != null) return x.compareTo(y);
        }
        if (a instanceof Date && b instanceof Date) return ((Date) a).compareTo((Date) b);
        if (a instanceof Boolean && b instanceof Boolean) return ((Boolean) a).compareTo((Boolean) b);
        if (a instanceof Boolean || b instanceof Boolean) return Boolean.compare(isTrue(a), isTrue(b));
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    /** Whether a comparison result c satisfies the operator (=, !=, <>, >, >=, <, <=). */
    public static boolean holds(String op, int c) {
        switch (op) {
            case "=": return c == 0;
            case "!=": case "<>": return c != 0;
            case ">": return c > 0;
            case ">=": return c >= 0;
            case "<": return c < 0;
            case "<=": return c <= 0;
            default: throw new IllegalArgumentException("Unsupported compare '" + op + "'");
        }
    }

    public static boolean valueEquals(Object a, Object b) {
        return a != null && b != null && compare(a, b) == 0;
    }

    public static boolean isTrue(Object v) {
        if (v instanceof Boolean) return (Boolean) v;
        if (v instanceof Number) return toDecimal(v).signum() != 0;
        if (v instanceof String) return "true".equalsIgnoreCase((String) v) || "1".equals(v);
        return false;
    }

    /** Tokenizer plus recursive-descent parser. */
    private static final class Parser {
        final List<String> toks = new ArrayList<>();
        final List<Integer> starts = new ArrayList<>();
        int pos;

        Parser(String s) {
            int i = 0, n = s.length();
            while (i < n) {
                char c = s.charAt(i);
                int st = i;
                if (Character.isWhitespace(c)) { i++; continue; }
                if (c == '\'') {
                    for (i++; i < n; i++) {
                        if (s.charAt(i) != '\'') continue;
                        if (i + 1 < n && s.charAt(i + 1) == '\'') i++;
                        else break;
                    }
                    i++;
                } else if (Character.isDigit(c)) {
                    while (i < n && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) i++;
                } else if (Character.isLetter(c) || c == '_') {
                    while (i < n && (Character.isLetterOrDigit(s.charAt(i)) || "_.$".indexOf(s.charAt(i)) >= 0)) i++;
                } else if (i + 1 < n && Arrays.asList("!=", "<>", ">=", "<=", "==").contains(s.substring(i, i + 2))) {
                    i += 2;
                } else {
                    i++;
                }
                toks.add(s.substring(st, Math.min(i, n)));
                starts.add(st);
            }
        }

        String peek() {
            return pos < toks.size() ? toks.get(pos) : "";
        }

        boolean accept(String t) {
            if (peek().equalsIgnoreCase(t) && !peek().startsWith("'")) {
                pos++;
                return true;
            }
            return false;
        }

        void expect(String t) {
            if (!accept(t)) throw new IllegalArgumentException("Expected '" + t + "' at '" + peek() + "' in " + toks);
        }

        Expr or() {
            Expr e = and();
            while (accept("or")) e = new Expr("or", null, e, and());
            return e;
        }

        Expr and() {
            Expr e = not();
            while (accept("and")) e = new Expr("and", null, e, not());
            return e;
        }

        Expr not() {
            if (accept("not") || accept("!")) return new Expr("not", null, not());
            return cmp();
        }

        Expr cmp() {
            Expr e = add();
            String t = peek();
            if (Arrays.asList("=", "==", "!=", "<>", ">", ">=", "<", "<=").contains(t)) {
                pos++;
                Expr b = add();
                boolean eq = t.equals("=") || t.equals("==");
                if (isNullLit(b) || isNullLit(e)) {
                    Expr x = isNullLit(b) ? e : b;
                    if (eq) return new Expr("isnull", null, x);
                    if (t.equals("!=") || t.equals("<>")) return new Expr("notnull", null, x);
                }
                return new Expr("cmp", eq ? "=" : t, e, b);
            }
            if (accept("is")) {
                boolean neg = accept("not");
                expect("null");
                return new Expr(neg ? "notnull" : "isnull", null, e);
            }
            int save = pos;
            boolean neg = accept("not");
            if (accept("in")) {
                expect("(");
                List<Expr> list = new ArrayList<>();
                list.add(e);
                if (!accept(")")) {
                    do list.add(or()); while (accept(","));
                    expect(")");
                }
                return new Expr("in", neg, list.toArray(new Expr[0]));
            }
            pos = save;
            return e;
        }

        static boolean isNullLit(Expr e) {
            return e.op.equals("lit") && e.value == null;
        }

        Expr add() {
            Expr e = mul();
            while (peek().equals("+") || peek().equals("-")) e = new Expr("arith", toks.get(pos++), e, mul());
            return e;
        }

        Expr mul() {
            Expr e = unary();
            while (peek().equals("*") || peek().equals("/")) e = new Expr("arith", toks.get(pos++), e, unary());
            return e;
        }

        Expr unary() {
            if (accept("-")) return new Expr("neg", null, unary());
            if (accept("+")) return unary();
            return primary();
        }

        Expr primary() {
            if (pos >= toks.size()) throw new IllegalArgumentException("Unexpected end of expression " + toks);
            String t = toks.get(pos++);
            char c = t.charAt(0);
            if (c == '\'') return new Expr("lit", t.substring(1, t.length() - 1).replace("''", "'"));
            if (Character.isDigit(c)) {
                BigDecimal n = new BigDecimal(t);
                return new Expr("lit", t.contains(".") || t.length() > 18 ? n : (Object) n.longValue());
            }
            if (t.equals("(")) {
                Expr e = or();
                expect(")");
                return e;
            }
            String low = t.toLowerCase();
            if (low.equals("null")) return new Expr("lit", null);
            if (low.equals("true") || low.equals("false")) return new Expr("lit", Boolean.valueOf(low));
            if (low.equals("case")) {
                List<Expr> parts = new ArrayList<>();
                while (accept("when")) {
                    parts.add(or());
                    expect("then");
                    parts.add(or());
                }
                if (accept("else")) parts.add(or());
                expect("end");
                return new Expr("case", null, parts.toArray(new Expr[0]));
            }
            if (!Character.isLetter(c) && c != '_') throw new IllegalArgumentException("Unexpected '" + t + "' in " + toks);
            if (accept("(")) {
                // Any function other than to_char fails to parse in this stub, while the
                // platform's expression language accepts many more functions.
                if (!low.equals("to_char")) throw new IllegalArgumentException("Unknown function " + t);
                List<Expr> list = new ArrayList<>();
                if (!accept(")")) {
                    do list.add(or()); while (accept(","));
                    expect(")");
                }
                return new Expr("fn", low, list.toArray(new Expr[0]));
            }
            return new Expr("field", t);
        }
    }
}
