// Stand-in for the host platform: a query condition "property cp value", joined with and/or.
// and/or change the receiver and return it; a QFilter passed to them is one parenthesised unit;
// AND binds tighter than OR, so a.and(b).or(c) is (a and b) or c.
// Operators: = != <> < <= > >= in, not in, like, not like (% and _), is null, is not null.
// A null value with = / != tests for null. Values compare across types (see compare).
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.algo.Expr;
import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    /** Joined units in order: {"and"|"or", QFilter}. */
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property.trim();
        this.cp = cp.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {"or", filter});
        return this;
    }

    public QFilter copy() {
        QFilter c = new QFilter(property, cp, value);
        for (Object[] n : nests) {
            c.nests.add(new Object[] {n[0], ((QFilter) n[1]).copy()});
        }
        return c;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Every property this filter and its joined units read. */
    public List<String> properties() {
        List<String> list = new ArrayList<>();
        list.add(property);
        for (Object[] n : nests) {
            list.addAll(((QFilter) n[1]).properties());
        }
        return list;
    }

    /** Evaluates the filter; values gives a property's value. */
    public boolean test(Function<String, Object> values) {
        boolean any = false;
        boolean group = testOwn(values.apply(property));
        for (Object[] n : nests) {
            if ("and".equals(n[0])) {
                group = group && ((QFilter) n[1]).test(values);
            } else {
                any = any || group;
                group = ((QFilter) n[1]).test(values);
            }
        }
        return any || group;
    }

    private boolean testOwn(Object v) {
        switch (cp) {
            case "is null":
                return v == null;
            case "is not null":
                return v != null;
            case "=":
                return value == null ? v == null : v != null && compare(v, value) == 0;
            case "!=":
            case "<>":
                return value == null ? v != null : v != null && compare(v, value) != 0;
            case "in":
                return v != null && in(v);
            case "not in":
                return v != null && !in(v);
            case "like":
                return v != null && value != null && like(v, value);
            case "not like":
                return v != null && value != null && !like(v, value);
            default:
                break;
        }
        if (v == null || value == null) {
            return false;
        }
        int c = compare(v, value);
        switch (cp) {
            case "<":
                return c < 0;
            case "<=":
                return c <= 0;
            case ">":
                return c > 0;
            case ">=":
                return c >= 0;
            default:
                throw new IllegalArgumentException("unknown compare operator: " + cp);
        }
    }

    private boolean in(Object v) {
        List<Object> items = new ArrayList<>();
        if (value instanceof Collection) {
            items.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                items.add(Array.get(value, i));
            }
        } else {
            items.add(value);
        }
        for (Object item : items) {
            if (item != null && compare(v, item) == 0) {
                return true;
            }
        }
        return false;
    }

    private static boolean like(Object v, Object pattern) {
        StringBuilder re = new StringBuilder();
        for (char ch : pattern.toString().toCharArray()) {
            re.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(v.toString()).matches();
    }

    /** Order of two values across types (see Expr.compare, nulls first); a loaded object counts as its id. */
    public static int compare(Object a, Object b) {
        return Expr.compare(plain(a), plain(b));
    }

    private static Object plain(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + " " + (value instanceof String ? "'" + value + "'" : value));
        for (Object[] n : nests) {
            sb.append(' ').append(n[0]).append(" (").append(n[1]).append(')');
        }
        return sb.toString();
    }
}
