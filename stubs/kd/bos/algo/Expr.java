// Stand-in for the host platform's algo data sets (kd.bos.algo): an in-memory engine, not the platform itself.
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;

/**
 * The expression language of data set selects, filters and fields: identifiers (a dotted name is one
 * identifier), numbers, 'text', null, + - * / (unary too), = == != <> < <= > >=, and/or/not,
 * is [not] null, [not] in (...), case when ... then ... [else ...] end, round, concat, to_date.
 * Keywords ignore case. A comparison with null is unknown (null); "x = null" tests for null.
 */
public final class Expr {
    private static final int LIT = 0, ID = 1, NEG = 2, NOT = 3, AND = 4, OR = 5, ISNULL = 6, NOTNULL = 7,
            IN = 8, NOTIN = 9, CASE = 10, FN = 11, BIN = 12;
    private static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList(
            "and", "or", "not", "is", "null", "in", "case", "when", "then", "else", "end", "as"));

    private final int kind;
    private final Object value; // literal value, identifier, operator or function name
    private final Expr[] args;

    private Expr(int kind, Object value, Expr... args) {
        this.kind = kind;
        this.value = value;
        this.args = args;
    }

    public static Expr parse(String text) {
        Parser p = new Parser(text);
        Expr e = p.or();
        if (p.peek().type != Tok.END) {
            throw p.error("unexpected '" + p.peek().text + "'");
        }
        return e;
    }

    /** Identifiers the expression reads, as written. */
    public Set<String> identifiers() {
        Set<String> ids = new LinkedHashSet<>();
        collect(ids);
        return ids;
    }

    private void collect(Set<String> ids) {
        if (kind == ID) {
            ids.add((String) value);
        }
        for (Expr a : args) {
            a.collect(ids);
        }
    }

    public Object eval(Function<String, Object> vars) {
        switch (kind) {
            case LIT:
                return value;
            case ID:
                return vars.apply((String) value);
            case NEG: {
                Object v = args[0].eval(vars);
                return v == null ? null : integral(v) ? (Object) (-((Number) v).longValue()) : toNumber(v).negate();
            }
            case NOT: {
                Boolean b = truth(args[0].eval(vars));
                return b == null ? null : !b;
            }
            case AND:
            case OR: {
                Boolean stop = kind == OR; // or stops at true, and at false
                Boolean a = truth(args[0].eval(vars));
                if (stop.equals(a)) {
                    return stop;
                }
                Boolean b = truth(args[1].eval(vars));
                if (stop.equals(b)) {
                    return stop;
                }
                return a == null || b == null ? null : !stop;
            }
            case ISNULL:
                return args[0].eval(vars) == null;
            case NOTNULL:
                return args[0].eval(vars) != null;
            case IN:
            case NOTIN: {
                Object v = args[0].eval(vars);
                if (v == null) {
                    return null;
                }
                for (int i = 1; i < args.length; i++) {
                    if (same(v, args[i].eval(vars))) {
                        return kind == IN;
                    }
                }
                return kind == NOTIN;
            }
            case CASE: {
                int pairs = args.length / 2;
                for (int i = 0; i < pairs; i++) {
                    if (Boolean.TRUE.equals(truth(args[2 * i].eval(vars)))) {
                        return args[2 * i + 1].eval(vars);
                    }
                }
                return args.length % 2 == 1 ? args[args.length - 1].eval(vars) : null;
            }
            case FN:
                return function(vars);
            default:
                return binary((String) value, args[0].eval(vars), args[1].eval(vars));
        }
    }

    private Object function(Function<String, Object> vars) {
        Object[] v = new Object[args.length];
        for (int i = 0; i < v.length; i++) {
            v[i] = args[i].eval(vars);
        }
        if ("round".equals(value)) {
            if (v[0] == null) {
                return null;
            }
            int scale = v.length > 1 ? toNumber(v[1]).intValue() : 0;
            return strip(toNumber(v[0]).setScale(scale, RoundingMode.HALF_UP));
        }
        if ("concat".equals(value)) {
            StringBuilder sb = new StringBuilder();
            for (Object o : v) {
                if (o == null) {
                    return null;
                }
                sb.append(text(o));
            }
            return sb.toString();
        }
        // to_date(text, pattern): the pattern is a Java date pattern
        if (v[0] == null) {
            return null;
        }
        Date d = parseDate(text(v[0]), text(v[1]));
        if (d == null) {
            throw new IllegalArgumentException("to_date: '" + v[0] + "' does not match '" + v[1] + "'");
        }
        return d;
    }

    private static Object binary(String op, Object l, Object r) {
        if (l == null || r == null) {
            return null;
        }
        switch (op) {
            case "+":
                if (l instanceof String || r instanceof String || l instanceof Character || r instanceof Character) {
                    return text(l) + text(r);
                }
                return arith('+', l, r);
            case "-":
            case "*":
            case "/":
                return arith(op.charAt(0), l, r);
            case "=":
                return same(l, r);
            case "!=":
                return !same(l, r);
            case "<":
                return compare(l, r) < 0;
            case "<=":
                return compare(l, r) <= 0;
            case ">":
                return compare(l, r) > 0;
            default:
                return compare(l, r) >= 0;
        }
    }

    /** Whole numbers stay Long under + - *; otherwise decimal. Division is decimal, by zero null. */
    static Object arith(char op, Object l, Object r) {
        if (op != '/' && integral(l) && integral(r)) {
            long x = ((Number) l).longValue();
            long y = ((Number) r).longValue();
            return op == '+' ? x + y : op == '-' ? x - y : x * y;
        }
        BigDecimal x = toNumber(l);
        BigDecimal y = toNumber(r);
        switch (op) {
            case '+':
                return x.add(y);
            case '-':
                return x.subtract(y);
            case '*':
                return x.multiply(y);
            default:
                return y.signum() == 0 ? null : strip(x.divide(y, Math.max(10, x.scale()), RoundingMode.HALF_UP));
        }
    }

    private static boolean integral(Object v) {
        return v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte;
    }

    static BigDecimal strip(BigDecimal d) {
        if (d.signum() == 0) {
            return BigDecimal.ZERO;
        }
        d = d.stripTrailingZeros();
        return d.scale() < 0 ? d.setScale(0) : d;
    }

    static BigDecimal toNumber(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof BigInteger) {
            return new BigDecimal((BigInteger) v);
        }
        if (v instanceof Double || v instanceof Float) {
            return BigDecimal.valueOf(((Number) v).doubleValue());
        }
        if (v instanceof Number) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        BigDecimal d = v == null ? null : numeric(v.toString());
        if (d == null) {
            throw new IllegalArgumentException("not a number: " + v);
        }
        return d;
    }

    private static BigDecimal numeric(String s) {
        try {
            return new BigDecimal(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static String text(Object v) {
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        return String.valueOf(v);
    }

    private static Boolean truth(Object v) {
        if (v == null || v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return toNumber(v).signum() != 0;
        }
        throw new IllegalArgumentException("not a condition: " + v);
    }

    /** "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd" text as a date, else null. */
    static Date parseDate(String s) {
        Date d = parseDate(s, "yyyy-MM-dd HH:mm:ss");
        return d != null ? d : parseDate(s, "yyyy-MM-dd");
    }

    /** Text as a date of the (Java) pattern, the whole text matching strictly; else null. */
    public static Date parseDate(String s, String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setLenient(false);
        ParsePosition pos = new ParsePosition(0);
        Date d = f.parse(s.trim(), pos);
        return d != null && pos.getIndex() == s.trim().length() ? d : null;
    }

    /** Cross-type order: null first, numbers by value (also against numeric text), dates, booleans, text. */
    public static int compare(Object a, Object b) {
        if (a == b) {
            return 0;
        }
        if (a == null || b == null) {
            return a == null ? -1 : 1;
        }
        a = a instanceof Character ? a.toString() : a;
        b = b instanceof Character ? b.toString() : b;
        if (a instanceof Date || b instanceof Date) {
            Date x = a instanceof Date ? (Date) a : parseDate(a.toString());
            Date y = b instanceof Date ? (Date) b : parseDate(b.toString());
            if (x != null && y != null) {
                return Long.compare(x.getTime(), y.getTime());
            }
        }
        if (a instanceof Boolean != b instanceof Boolean) {
            // a boolean against 'true'/'false' compares as boolean, against anything else as 1/0
            boolean first = a instanceof Boolean;
            Object flag = first ? a : b;
            Object other = first ? b : a;
            String s = other.toString();
            if ("true".equalsIgnoreCase(s) || "false".equalsIgnoreCase(s)) {
                other = Boolean.valueOf(s);
            } else {
                flag = (Boolean) flag ? 1L : 0L;
            }
            a = first ? flag : other;
            b = first ? other : flag;
        }
        if (a instanceof Boolean && b instanceof Boolean) {
            return Boolean.compare((Boolean) a, (Boolean) b);
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = a instanceof Number ? toNumber(a) : numeric(a.toString());
            BigDecimal y = b instanceof Number ? toNumber(b) : numeric(b.toString());
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        return text(a).compareTo(text(b));
    }

    /** Cross-type equality: 1 = 1L = 1.00 = '1', dates by time; null equals only null. */
    public static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        return compare(a, b) == 0;
    }

    /** A value as a join or group key: numbers by value, dates by time, chars as text. */
    static Object key(Object v) {
        if (v instanceof Number) {
            return strip(toNumber(v));
        }
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        return v instanceof Character ? v.toString() : v;
    }

    /** Items of a select list split on top-level commas, each {exprText, alias}. */
    public static List<String[]> splitSelect(String selectList) {
        List<String[]> items = new ArrayList<>();
        int depth = 0;
        int start = 0;
        boolean quoted = false;
        for (int i = 0; i <= selectList.length(); i++) {
            char c = i < selectList.length() ? selectList.charAt(i) : ',';
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0 && c == ',') {
                String item = selectList.substring(start, i).trim();
                if (!item.isEmpty()) {
                    items.add(splitItem(item));
                }
                start = i + 1;
            }
        }
        return items;
    }

    /** One select item: "expr as alias", "expr alias" or "expr" (alias = the text). */
    static String[] splitItem(String item) {
        item = item.trim();
        List<Tok> toks = new Parser(item).toks;
        int n = toks.size() - 1; // without END
        if (n >= 2) {
            Tok last = toks.get(n - 1);
            Tok prev = toks.get(n - 2);
            if (last.type == Tok.ID && !last.keyword()) {
                if (prev.is("as")) {
                    return new String[]{item.substring(0, prev.pos).trim(), last.text};
                }
                if (prev.type == Tok.NUM || prev.type == Tok.STR || prev.text.equals(")")
                        || (prev.type == Tok.ID && (!prev.keyword() || prev.is("end") || prev.is("null")))) {
                    return new String[]{item.substring(0, last.pos).trim(), last.text};
                }
            }
        }
        return new String[]{item, item};
    }

    private static final class Tok {
        static final int NUM = 0, STR = 1, ID = 2, OP = 3, END = 4;
        final int type;
        final String text;
        final Object value;
        final int pos;

        Tok(int type, String text, Object value, int pos) {
            this.type = type;
            this.text = text;
            this.value = value;
            this.pos = pos;
        }

        boolean keyword() {
            return type == ID && KEYWORDS.contains(text.toLowerCase(Locale.ROOT));
        }

        boolean is(String word) {
            return (type == ID || type == OP) && text.equalsIgnoreCase(word);
        }
    }

    private static final class Parser {
        final String src;
        final List<Tok> toks = new ArrayList<>();
        int at;

        Parser(String src) {
            this.src = src;
            int i = 0;
            while (i < src.length()) {
                char c = src.charAt(i);
                int start = i;
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '\'') {
                    StringBuilder sb = new StringBuilder();
                    for (i++; ; i++) {
                        if (i >= src.length()) {
                            throw error("unterminated text at " + start);
                        }
                        if (src.charAt(i) == '\'') {
                            if (i + 1 < src.length() && src.charAt(i + 1) == '\'') {
                                i++;
                            } else {
                                break;
                            }
                        }
                        sb.append(src.charAt(i));
                    }
                    i++;
                    toks.add(new Tok(Tok.STR, src.substring(start, i), sb.toString(), start));
                } else if (Character.isDigit(c) || (c == '.' && i + 1 < src.length() && Character.isDigit(src.charAt(i + 1)))) {
                    while (i < src.length() && (Character.isDigit(src.charAt(i)) || src.charAt(i) == '.')) {
                        i++;
                    }
                    String t = src.substring(start, i);
                    Object v = t.indexOf('.') >= 0 || t.length() > 18 ? new BigDecimal(t) : (Object) Long.valueOf(t);
                    toks.add(new Tok(Tok.NUM, t, v, start));
                } else if (Character.isLetter(c) || c == '_') {
                    while (i < src.length() && (Character.isLetterOrDigit(src.charAt(i)) || src.charAt(i) == '_' || src.charAt(i) == '.')) {
                        i++;
                    }
                    toks.add(new Tok(Tok.ID, src.substring(start, i), null, start));
                } else {
                    String two = i + 1 < src.length() ? src.substring(i, i + 2) : "";
                    String op = Arrays.asList("<=", ">=", "<>", "!=", "==").contains(two) ? two : String.valueOf(c);
                    if ("+-*/(),=<>".indexOf(c) < 0 && op.length() == 1) {
                        throw error("unexpected '" + c + "' at " + i);
                    }
                    i += op.length();
                    toks.add(new Tok(Tok.OP, op, null, start));
                }
            }
            toks.add(new Tok(Tok.END, "end of text", null, src.length()));
        }

        IllegalArgumentException error(String msg) {
            return new IllegalArgumentException("expression \"" + src + "\": " + msg);
        }

        Tok peek() {
            return toks.get(at);
        }

        Tok next() {
            return toks.get(at++);
        }

        boolean accept(String word) {
            if (peek().is(word) && (peek().type == Tok.OP || peek().keyword())) {
                at++;
                return true;
            }
            return false;
        }

        void expect(String word) {
            if (!accept(word)) {
                throw error("expected '" + word + "' but found '" + peek().text + "'");
            }
        }

        Expr or() {
            Expr e = and();
            while (accept("or")) {
                e = new Expr(OR, null, e, and());
            }
            return e;
        }

        Expr and() {
            Expr e = not();
            while (accept("and")) {
                e = new Expr(AND, null, e, not());
            }
            return e;
        }

        Expr not() {
            return accept("not") ? new Expr(NOT, null, not()) : comparison();
        }

        Expr comparison() {
            Expr e = sum();
            Tok t = peek();
            if (t.type == Tok.OP && Arrays.asList("=", "==", "!=", "<>", "<", "<=", ">", ">=").contains(t.text)) {
                at++;
                String op = t.text.equals("==") ? "=" : t.text.equals("<>") ? "!=" : t.text;
                Expr r = sum();
                boolean nullTest = op.equals("=") || op.equals("!=");
                if (nullTest && (r.isNull() || e.isNull())) {
                    return new Expr(op.equals("=") ? ISNULL : NOTNULL, null, r.isNull() ? e : r);
                }
                return new Expr(BIN, op, e, r);
            }
            if (accept("is")) {
                boolean not = accept("not");
                expect("null");
                return new Expr(not ? NOTNULL : ISNULL, null, e);
            }
            boolean not = peek().is("not") && toks.get(at + 1).is("in");
            if (not) {
                at++;
            }
            if (accept("in")) {
                expect("(");
                List<Expr> list = new ArrayList<>();
                list.add(e);
                do {
                    list.add(or());
                } while (accept(","));
                expect(")");
                return new Expr(not ? NOTIN : IN, null, list.toArray(new Expr[0]));
            }
            return e;
        }

        Expr sum() {
            Expr e = product();
            while (peek().is("+") || peek().is("-")) {
                e = new Expr(BIN, next().text, e, product());
            }
            return e;
        }

        Expr product() {
            Expr e = unary();
            while (peek().is("*") || peek().is("/")) {
                e = new Expr(BIN, next().text, e, unary());
            }
            return e;
        }

        Expr unary() {
            if (accept("-")) {
                return new Expr(NEG, null, unary());
            }
            return accept("+") ? unary() : primary();
        }

        Expr primary() {
            Tok t = next();
            if (t.type == Tok.NUM || t.type == Tok.STR) {
                return new Expr(LIT, t.value);
            }
            if (t.is("(")) {
                Expr e = or();
                expect(")");
                return e;
            }
            if (t.type != Tok.ID) {
                throw error("unexpected '" + t.text + "'");
            }
            if (t.is("null")) {
                return new Expr(LIT, null);
            }
            if (t.is("case")) {
                List<Expr> parts = new ArrayList<>();
                expect("when");
                do {
                    parts.add(or());
                    expect("then");
                    parts.add(or());
                } while (accept("when"));
                if (accept("else")) {
                    parts.add(or());
                }
                expect("end");
                return new Expr(CASE, null, parts.toArray(new Expr[0]));
            }
            if (t.keyword()) {
                throw error("unexpected '" + t.text + "'");
            }
            if (!accept("(")) {
                return new Expr(ID, t.text);
            }
            String name = t.text.toLowerCase(Locale.ROOT);
            List<Expr> list = new ArrayList<>();
            if (!accept(")")) {
                do {
                    list.add(or());
                } while (accept(","));
                expect(")");
            }
            int n = list.size();
            boolean ok = name.equals("round") ? n == 1 || n == 2 : name.equals("concat") ? n >= 1 : name.equals("to_date") && n == 2;
            if (!ok) {
                throw error("unknown function " + t.text + " with " + n + " arguments");
            }
            return new Expr(FN, name, list.toArray(new Expr[0]));
        }
    }

    private boolean isNull() {
        return kind == LIT && value == null;
    }
}
