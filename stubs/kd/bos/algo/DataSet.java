// Stand-in for the host platform's algo data sets (kd.bos.algo): an in-memory engine, not the platform itself.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.function.Function;

/**
 * An in-memory data set: field names (unique, matched without regard to case) and rows. Every
 * operation returns a new data set and leaves this one as it was, so a data set can be read again:
 * iterator() and for-each start afresh each time; hasNext()/next() are this set's own cursor.
 */
public class DataSet implements Iterable<Row>, Iterator<Row> {
    final RowMeta meta;
    final List<Object[]> rows;
    private int cursor;

    DataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    public static DataSet create(String[] fieldNames, List<Object[]> rows) {
        for (Object[] row : rows) {
            if (row.length != fieldNames.length) {
                throw new IllegalArgumentException("row of " + row.length + " values for fields " + Arrays.toString(fieldNames));
            }
        }
        return new DataSet(new RowMeta(fieldNames), new ArrayList<>(rows));
    }

    /** Items "expr [as] alias" or "field", separated by top-level commas. */
    public DataSet select(String list) {
        return project(Expr.splitSelect(list));
    }

    public DataSet select(String[] items) {
        List<String[]> list = new ArrayList<>();
        for (String item : items) {
            list.add(Expr.splitItem(item));
        }
        return project(list);
    }

    private DataSet project(List<String[]> items) {
        String[] names = new String[items.size()];
        Expr[] exprs = new Expr[items.size()];
        for (int i = 0; i < exprs.length; i++) {
            exprs[i] = compile(items.get(i)[0]);
            names[i] = items.get(i)[1];
        }
        RowMeta out = new RowMeta(names);
        List<Object[]> result = new ArrayList<>();
        for (Object[] row : rows) {
            Object[] values = new Object[exprs.length];
            Function<String, Object> vars = vars(row);
            for (int i = 0; i < exprs.length; i++) {
                values[i] = exprs[i].eval(vars);
            }
            result.add(values);
        }
        return new DataSet(out, result);
    }

    /** Keeps the rows for which the condition is true (not false, not unknown). */
    public DataSet filter(String condition) {
        Expr e = compile(condition);
        List<Object[]> result = new ArrayList<>();
        for (Object[] row : rows) {
            if (Boolean.TRUE.equals(e.eval(vars(row)))) {
                result.add(row);
            }
        }
        return new DataSet(meta, result);
    }

    /** Adds a computed field; a name the data set already has is an error. */
    public DataSet addField(String expr, String name) {
        String[] names = Arrays.copyOf(meta.getFieldNames(), meta.size() + 1);
        names[meta.size()] = name;
        return setField(new RowMeta(names), meta.size(), expr);
    }

    public DataSet updateField(String name, String expr) {
        return setField(meta, meta.index(name), expr);
    }

    /** Rows of the out fields: this set's values, with field at computed by expr. */
    private DataSet setField(RowMeta out, int at, String expr) {
        Expr e = compile(expr);
        List<Object[]> result = new ArrayList<>();
        for (Object[] row : rows) {
            Object[] values = Arrays.copyOf(row, out.size());
            values[at] = e.eval(vars(row));
            result.add(values);
        }
        return new DataSet(out, result);
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields);
    }

    public JoinDataSet join(DataSet other, JoinType type) {
        return new JoinDataSet(this, other, type);
    }

    public JoinDataSet leftJoin(DataSet other) {
        return new JoinDataSet(this, other, JoinType.LEFT);
    }

    /** Rows of both; columns line up by position and keep this set's names. */
    public DataSet union(DataSet other) {
        if (other.meta.size() != meta.size()) {
            throw new IllegalArgumentException("union of " + Arrays.toString(meta.getFieldNames())
                    + " and " + Arrays.toString(other.meta.getFieldNames()) + ": field counts differ");
        }
        List<Object[]> result = new ArrayList<>(rows);
        result.addAll(other.rows);
        return new DataSet(meta, result);
    }

    /** Items "field", "field asc" or "field desc"; nulls sort first; the sort is stable. */
    public DataSet orderBy(String[] items) {
        Comparator<Object[]> order = (a, b) -> 0;
        for (String item : items) {
            String[] parts = item.trim().split("\\s+");
            int at = meta.index(parts[0]);
            boolean desc = parts.length > 1 && parts[1].equalsIgnoreCase("desc");
            Comparator<Object[]> c = (a, b) -> Expr.compare(a[at], b[at]);
            order = order.thenComparing(desc ? c.reversed() : c);
        }
        List<Object[]> result = new ArrayList<>(rows);
        result.sort(order);
        return new DataSet(meta, result);
    }

    public DataSet copy() {
        return new DataSet(meta, rows);
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public void close() {
    }

    public boolean hasNext() {
        return cursor < rows.size();
    }

    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new Row(meta, rows.get(cursor++));
    }

    public Iterator<Row> iterator() {
        Iterator<Object[]> it = Collections.unmodifiableList(rows).iterator();
        return new Iterator<Row>() {
            public boolean hasNext() {
                return it.hasNext();
            }

            public Row next() {
                return new Row(meta, it.next());
            }
        };
    }

    private Expr compile(String text) {
        Expr e = Expr.parse(text);
        for (String id : e.identifiers()) {
            meta.index(id);
        }
        return e;
    }

    private Function<String, Object> vars(Object[] row) {
        return name -> row[meta.index(name)];
    }
}
