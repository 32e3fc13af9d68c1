// Stand-in for the host platform's algo data sets (kd.bos.algo): an in-memory engine, not the platform itself.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * join(right, type) / leftJoin(right), then on(l, r) (repeatable), select(...), finish(). Keys match by
 * value (1 = 1L = 1.00); a null key matches nothing, as in SQL. Without on() every pair matches.
 * Output rows follow the left rows, each with its matches in right order.
 */
public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private final List<int[]> on = new ArrayList<>();
    private final List<int[]> picks = new ArrayList<>(); // {side 0 left / 1 right, index}
    private final List<String> names = new ArrayList<>();

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.add(new int[]{left.meta.index(leftField), right.meta.index(rightField)});
        return this;
    }

    /** Left fields, then right fields; an item may be "field alias" or "field as alias". */
    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        for (String f : leftFields) {
            pick(f, 0);
        }
        for (String f : rightFields) {
            pick(f, 1);
        }
        return this;
    }

    /** Each name is looked up in the left data set, then in the right one. */
    public JoinDataSet select(String... fields) {
        for (String f : fields) {
            pick(f, left.meta.indexOf(Expr.splitItem(f)[0]) >= 0 ? 0 : 1);
        }
        return this;
    }

    private void pick(String item, int side) {
        String[] fieldAlias = Expr.splitItem(item);
        picks.add(new int[]{side, (side == 0 ? left : right).meta.index(fieldAlias[0])});
        names.add(fieldAlias[1]);
    }

    public DataSet finish() {
        RowMeta meta = new RowMeta(names.toArray(new String[0]));
        Map<List<Object>, List<Object[]>> byKey = new HashMap<>();
        for (Object[] r : right.rows) {
            List<Object> k = key(r, 1);
            if (k != null) {
                byKey.computeIfAbsent(k, x -> new ArrayList<>()).add(r);
            }
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] l : left.rows) {
            List<Object> k = key(l, 0);
            List<Object[]> hits = k == null ? null : byKey.get(k);
            if (hits != null) {
                for (Object[] r : hits) {
                    out.add(row(l, r));
                }
            } else if (type == JoinType.LEFT) {
                out.add(row(l, null));
            }
        }
        return new DataSet(meta, out);
    }

    private List<Object> key(Object[] row, int side) {
        Object[] k = new Object[on.size()];
        for (int i = 0; i < k.length; i++) {
            k[i] = Expr.key(row[on.get(i)[side]]);
            if (k[i] == null) {
                return null;
            }
        }
        return Arrays.asList(k);
    }

    private Object[] row(Object[] l, Object[] r) {
        Object[] out = new Object[picks.size()];
        for (int i = 0; i < out.length; i++) {
            Object[] src = picks.get(i)[0] == 0 ? l : r;
            out[i] = src == null ? null : src[picks.get(i)[1]];
        }
        return out;
    }
}
