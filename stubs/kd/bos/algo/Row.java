// Stand-in for the host platform's algo data sets (kd.bos.algo): an in-memory engine, not the platform itself.
package kd.bos.algo;

import java.math.BigDecimal;

/** One row of a data set; getters convert between number and text values. */
public class Row {
    private final RowMeta meta;
    private final Object[] values;

    Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object get(String field) {
        return values[meta.index(field)];
    }

    public Object get(int index) {
        return values[index];
    }

    public String getString(String field) {
        Object v = get(field);
        return v == null ? null : Expr.text(v);
    }

    public Long getLong(String field) {
        BigDecimal v = getBigDecimal(field);
        return v == null ? null : v.longValue();
    }

    public Integer getInteger(String field) {
        BigDecimal v = getBigDecimal(field);
        return v == null ? null : v.intValue();
    }

    /** Text converts when numeric; percent text such as "12.5%" gives its number. */
    public BigDecimal getBigDecimal(String field) {
        Object v = get(field);
        if (v instanceof String && ((String) v).trim().endsWith("%")) {
            v = ((String) v).trim().replaceAll("%$", "");
        }
        return v == null || "".equals(v) ? null : Expr.toNumber(v);
    }
}
