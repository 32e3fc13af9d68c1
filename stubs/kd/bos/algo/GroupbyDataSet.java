// Stand-in for the host platform's algo data sets (kd.bos.algo): an in-memory engine, not the platform itself.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * groupBy(fields) then sum/count, then finish(): one row per distinct key (numbers by value, nulls
 * together), in order of first appearance. Sums skip nulls; a sum of nulls only is null.
 */
public class GroupbyDataSet {
    private final DataSet source;
    private final int[] keys;
    private final List<Integer> aggs = new ArrayList<>(); // source index, or -1 for count
    private final List<String> aliases = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] fields) {
        this.source = source;
        this.keys = new int[fields.length];
        for (int i = 0; i < fields.length; i++) {
            keys[i] = source.meta.index(fields[i]);
        }
    }

    public GroupbyDataSet sum(String field) {
        return sum(field, field);
    }

    public GroupbyDataSet sum(String field, String alias) {
        aggs.add(source.meta.index(field));
        aliases.add(alias);
        return this;
    }

    public GroupbyDataSet count(String alias) {
        aggs.add(-1);
        aliases.add(alias);
        return this;
    }

    public DataSet finish() {
        // a key field that a sum or count names again gives way to the sum or count
        List<Integer> kept = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < keys.length; i++) {
            String name = source.meta.getFieldNames()[keys[i]];
            if (!containsIgnoreCase(aliases, name)) {
                kept.add(i);
                names.add(name);
            }
        }
        names.addAll(aliases);
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        for (Object[] row : source.rows) {
            Object[] k = new Object[keys.length];
            for (int i = 0; i < keys.length; i++) {
                k[i] = Expr.key(row[keys[i]]);
            }
            Object[] acc = groups.get(Arrays.asList(k));
            if (acc == null) {
                acc = new Object[keys.length + aggs.size()];
                for (int i = 0; i < keys.length; i++) {
                    acc[i] = row[keys[i]];
                }
                groups.put(Arrays.asList(k), acc);
            }
            for (int j = 0; j < aggs.size(); j++) {
                int src = aggs.get(j);
                Object prev = acc[keys.length + j];
                if (src < 0) {
                    acc[keys.length + j] = prev == null ? 1L : (Long) prev + 1;
                } else if (row[src] != null) {
                    acc[keys.length + j] = Expr.arith('+', prev == null ? 0L : prev, row[src]);
                }
            }
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] acc : groups.values()) {
            Object[] row = new Object[names.size()];
            for (int i = 0; i < kept.size(); i++) {
                row[i] = acc[kept.get(i)];
            }
            System.arraycopy(acc, keys.length, row, kept.size(), aggs.size());
            out.add(row);
        }
        return new DataSet(new RowMeta(names.toArray(new String[0])), out);
    }

    private static boolean containsIgnoreCase(List<String> list, String name) {
        for (String s : list) {
            if (s.trim().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }
}
