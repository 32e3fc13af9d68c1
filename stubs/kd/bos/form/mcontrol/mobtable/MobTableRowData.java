// Stand-in for the host platform: one row of a mobile table; it starts with every column empty.
package kd.bos.form.mcontrol.mobtable;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.mcontrol.mobtable.tablecolumn.MobTableColumn;

public class MobTableRowData {
    private final int index;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public MobTableRowData(int index, List<MobTableColumn> columns) {
        this.index = index;
        for (MobTableColumn column : columns) {
            values.put(column.getKey(), null);
        }
    }

    public void setValue(String key, Object value) {
        values.put(key, value);
    }

    public Object getValue(String key) {
        return values.get(key);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[" + index + "]");
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            sb.append(' ').append(e.getKey()).append('=')
                    .append(v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v);
        }
        return sb.toString();
    }
}
