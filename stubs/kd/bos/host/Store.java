// Stand-in for the host platform: the in-memory database of entity rows, filled from JSON data
// files, and the query engine behind QueryServiceHelper, BusinessDataServiceHelper,
// SaveServiceHelper and DeleteServiceHelper.
// Data file: {"<entity>": [{"id": 1, "<field>": value, "<basedata>": <target id>,
//   "<mulbasedata>": [ids], "<entryKey>": [{"id": 11, ...}, ...]}, ...], ...}
// Dates "yyyy-MM-dd[ HH:mm[:ss]]" or relative to today: "today", "today-3", "today+1" [+ " HH:mm[:ss]"].
// An unset boolean field is false. A row without an id gets a new one. New ids (also of saved objects) count up from the highest id seen.
package kd.bos.host;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.algo.Expr;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.FieldProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class Store {
    /** entity (lower case) -> id -> row; a row maps lower-case field names to values. */
    private static final Map<String, Map<Long, Map<String, Object>>> DATA = new HashMap<>();
    private static final Pattern TODAY = Pattern.compile("today(?:\\s*([+-])\\s*(\\d+))?(?:\\s+(\\d{1,2}):(\\d{2})(?::(\\d{2}))?)?");
    private static long lastId;

    public static synchronized void clear() {
        DATA.clear();
        lastId = 0;
    }

    /** Adds the rows of a data file (a row with a known id replaces it). */
    public static synchronized void load(String filePath) {
        String text;
        try {
            text = new String(Files.readAllBytes(Paths.get(filePath)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read data file " + filePath, e);
        }
        JSONObject root = JSON.parseObject(text, Feature.OrderedField);
        List<Object[]> rows = new ArrayList<>();
        for (String entity : root.keySet()) {
            MainEntityType t = EntityMetadataCache.getDataEntityType(entity);
            JSONArray list = root.getJSONArray(entity);
            for (int i = 0; i < list.size(); i++) {
                rows.add(new Object[] {t, fromJson(t, list.getJSONObject(i))});
            }
        }
        for (Object[] r : rows) {
            @SuppressWarnings("unchecked")
            Map<String, Object> row = (Map<String, Object>) r[1];
            giveIds((MainEntityType) r[0], row);
            table(((MainEntityType) r[0]).getName()).put((Long) row.get("id"), row);
        }
    }

    private static Map<String, Object> fromJson(EntityType t, JSONObject o) {
        Map<String, Object> row = new LinkedHashMap<>();
        Long id = o.getLong("id");
        row.put("id", id);
        if (id != null) {
            lastId = Math.max(lastId, id);
        }
        for (String key : o.keySet()) {
            FieldProperty f = t.getField(key);
            EntryType e = t instanceof MainEntityType ? ((MainEntityType) t).getEntry(key) : null;
            if (f != null) {
                row.put(lower(f.getName()), convert(f, o.get(key)));
            } else if (e != null) {
                List<Map<String, Object>> entryRows = new ArrayList<>();
                JSONArray list = o.getJSONArray(key);
                for (int i = 0; list != null && i < list.size(); i++) {
                    entryRows.add(fromJson(e, list.getJSONObject(i)));
                }
                row.put(lower(e.getName()), entryRows);
            } else if (!"id".equalsIgnoreCase(key)) {
                throw new IllegalArgumentException("no field " + key + " in entity " + t.getName());
            }
        }
        for (IDataEntityProperty p : t.getFields().values()) {
            if ("boolean".equals(((FieldProperty) p).getType())) {
                row.putIfAbsent(lower(p.getName()), false);
            }
        }
        return row;
    }

    @SuppressWarnings("unchecked")
    private static void giveIds(MainEntityType t, Map<String, Object> row) {
        if (row.get("id") == null) {
            row.put("id", ++lastId);
        }
        for (EntryType e : t.getEntries().values()) {
            for (Map<String, Object> r : (List<Map<String, Object>>) row.getOrDefault(lower(e.getName()), Collections.emptyList())) {
                if (r.get("id") == null) {
                    r.put("id", ++lastId);
                }
            }
        }
    }

    private static Map<Long, Map<String, Object>> table(String entity) {
        return DATA.computeIfAbsent(lower(entity), k -> new LinkedHashMap<>());
    }

    /** The stored row of the entity with this id; null if none. */
    public static Map<String, Object> row(String entity, Object id) {
        Long key = toLong(id);
        return key == null ? null : table(entity).get(key);
    }

    /** Stores the object (new ids for it and its entry rows where they have none) and returns its id. */
    public static synchronized long save(MainEntityType t, DynamicObject o) {
        Map<String, Object> row = toRow(t, o);
        table(t.getName()).put((Long) row.get("id"), row);
        return (Long) row.get("id");
    }

    /** Removes the entity's rows that match the filters; returns how many. */
    public static synchronized int delete(String entity, QFilter[] filters) {
        List<Map<String, Object>> rows = find(entity, filters);
        for (Map<String, Object> row : rows) {
            table(entity).remove(row.get("id"));
        }
        return rows.size();
    }

    /** The object of a stored row: basedata fields hold ids (resolved when read), entries their rows. */
    public static DynamicObject toObject(MainEntityType t, Map<String, Object> row) {
        DynamicObject o = new DynamicObject(t);
        fill(o, t, row);
        return o;
    }

    @SuppressWarnings("unchecked")
    private static void fill(DynamicObject o, EntityType t, Map<String, Object> row) {
        o.set("id", row.get("id"));
        for (IDataEntityProperty p : t.getFields().values()) {
            FieldProperty f = (FieldProperty) p;
            Object v = row.get(lower(f.getName()));
            if (v != null && f.isMulBasedata()) {
                DynamicObjectCollection c = o.getDynamicObjectCollection(f.getName());
                for (Object id : (Collection<?>) v) {
                    c.addNew().set("fbasedataid", id);
                }
            } else if (v != null) {
                o.set(f.getName(), v);
            }
        }
        if (t instanceof MainEntityType) {
            for (EntryType e : ((MainEntityType) t).getEntries().values()) {
                DynamicObjectCollection c = o.getDynamicObjectCollection(e.getName());
                for (Map<String, Object> r : (List<Map<String, Object>>) row.getOrDefault(lower(e.getName()), Collections.emptyList())) {
                    fill(c.addNew(), e, r);
                }
            }
        }
    }

    private static Map<String, Object> toRow(EntityType t, DynamicObject o) {
        Map<String, Object> row = new LinkedHashMap<>();
        Long id = toLong(o.getPkValue());
        if (id == null || id == 0L) {
            id = ++lastId;
            o.set("id", id);
        }
        row.put("id", id);
        for (IDataEntityProperty p : t.getFields().values()) {
            FieldProperty f = (FieldProperty) p;
            Object v;
            if (o.getDataEntityType().getField(f.getName()) == null) {
                continue;
            } else if (f.isBasedata()) {
                v = o.get(f.getName() + "_id");
            } else if (f.isMulBasedata()) {
                List<Long> ids = new ArrayList<>();
                for (DynamicObject r : o.getDynamicObjectCollection(f.getName())) {
                    ids.add(toLong(r.get("fbasedataid_id")));
                }
                v = ids;
            } else {
                v = o.get(f.getName());
            }
            row.put(lower(f.getName()), v == null && "boolean".equals(f.getType()) ? Boolean.FALSE : v);
        }
        if (t instanceof MainEntityType) {
            for (EntryType e : ((MainEntityType) t).getEntries().values()) {
                if (!(o.getDataEntityType() instanceof MainEntityType) || ((MainEntityType) o.getDataEntityType()).getEntry(e.getName()) == null) {
                    continue;
                }
                List<Map<String, Object>> rows = new ArrayList<>();
                for (DynamicObject r : o.getDynamicObjectCollection(e.getName())) {
                    rows.add(toRow(e, r));
                }
                row.put(lower(e.getName()), rows);
            }
        }
        return row;
    }

    /** The header rows of the entity that match all filters (on any entry row the filters name). */
    public static List<Map<String, Object>> find(String entity, QFilter[] filters) {
        MainEntityType t = EntityMetadataCache.getDataEntityType(entity);
        Set<String> paths = new LinkedHashSet<>();
        addPaths(paths, filters);
        List<EntryType> entries = entriesOf(t, paths);
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> header : table(entity).values()) {
            for (Map<String, Map<String, Object>> ctx : expand(header, entries)) {
                if (test(filters, p -> resolve(t, header, ctx, p))) {
                    found.add(header);
                    break;
                }
            }
        }
        return found;
    }

    /**
     * Runs a query: one row per header row, or per entry row when an entry's fields are named
     * (select, filters or order), matching all filters; columns as the select list says, their
     * names (alias, else the item as written) added to names; ordered as "f1 desc, f2".
     */
    public static List<Object[]> query(String entity, String select, QFilter[] filters, String orderBy, List<String> names) {
        MainEntityType t = EntityMetadataCache.getDataEntityType(entity);
        Set<String> paths = new LinkedHashSet<>();
        List<Expr> items = new ArrayList<>();
        for (String[] item : Expr.splitSelect(select)) {
            names.add(item[1].trim());
            Expr e = Expr.parse(item[0]);
            items.add(e);
            paths.addAll(e.identifiers());
        }
        List<String[]> order = new ArrayList<>();
        for (String part : orderBy == null ? new String[0] : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            if (words[0].length() > 0) {
                order.add(new String[] {words[0], words.length > 1 ? words[1].toLowerCase(Locale.ROOT) : "asc"});
                if (indexOf(names, words[0]) < 0) {
                    paths.add(words[0]);
                }
            }
        }
        addPaths(paths, filters);
        List<EntryType> entries = entriesOf(t, paths);
        List<Object[][]> result = new ArrayList<>();
        for (Map<String, Object> header : table(entity).values()) {
            for (Map<String, Map<String, Object>> ctx : expand(header, entries)) {
                Function<String, Object> vars = p -> resolve(t, header, ctx, p);
                if (!test(filters, vars)) {
                    continue;
                }
                Object[] row = new Object[items.size()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = items.get(i).eval(vars);
                }
                Object[] keys = new Object[order.size()];
                for (int i = 0; i < keys.length; i++) {
                    int col = indexOf(names, order.get(i)[0]);
                    keys[i] = col >= 0 ? row[col] : vars.apply(order.get(i)[0]);
                }
                result.add(new Object[][] {row, keys});
            }
        }
        result.sort((a, b) -> {
            for (int i = 0; i < order.size(); i++) {
                int c = QFilter.compare(a[1][i], b[1][i]);
                if (c != 0) {
                    return "desc".equals(order.get(i)[1]) ? -c : c;
                }
            }
            return 0;
        });
        List<Object[]> rows = new ArrayList<>();
        for (Object[][] r : result) {
            rows.add(r[0]);
        }
        return rows;
    }

    private static int indexOf(List<String> names, String name) {
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).equalsIgnoreCase(name.trim())) {
                return i;
            }
        }
        return -1;
    }

    private static void addPaths(Set<String> paths, QFilter[] filters) {
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null) {
                paths.addAll(f.properties());
            }
        }
    }

    private static boolean test(QFilter[] filters, Function<String, Object> vars) {
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null && !f.test(vars)) {
                return false;
            }
        }
        return true;
    }

    /** The entries whose rows the paths name (as "entry.field" or by an entry field's own name). */
    private static List<EntryType> entriesOf(MainEntityType t, Set<String> paths) {
        List<EntryType> entries = new ArrayList<>();
        for (String path : paths) {
            EntryType e = entryOf(t, path.split("\\.")[0].trim());
            if (e != null && !entries.contains(e)) {
                entries.add(e);
            }
        }
        return entries;
    }

    /** The entry a path's first segment names: the entry itself, else the entry of a field not in the header. */
    private static EntryType entryOf(MainEntityType t, String root) {
        EntryType e = t.getEntry(root);
        if (e != null || t.getField(root) != null || "id".equalsIgnoreCase(root)) {
            return e;
        }
        for (EntryType entry : t.getEntries().values()) {
            if (entry.getField(root) != null) {
                return entry;
            }
        }
        return null;
    }

    /** Each combination of one row per named entry (a header without rows gives one empty row). */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Map<String, Object>>> expand(Map<String, Object> header, List<EntryType> entries) {
        List<Map<String, Map<String, Object>>> list = new ArrayList<>();
        list.add(new HashMap<>());
        for (EntryType e : entries) {
            List<Map<String, Object>> rows = (List<Map<String, Object>>) header.get(lower(e.getName()));
            List<Map<String, Map<String, Object>>> next = new ArrayList<>();
            for (Map<String, Map<String, Object>> ctx : list) {
                for (Map<String, Object> r : rows == null || rows.isEmpty() ? Collections.singletonList((Map<String, Object>) null) : rows) {
                    Map<String, Map<String, Object>> c = new HashMap<>(ctx);
                    c.put(lower(e.getName()), r);
                    next.add(c);
                }
            }
            list = next;
        }
        return list;
    }

    /** The value of a path (field, entry.field, a.b.c through basedata, "id") for a header and its entry rows. */
    private static Object resolve(MainEntityType t, Map<String, Object> header, Map<String, Map<String, Object>> ctx, String path) {
        String[] segs = path.trim().split("\\s*\\.\\s*");
        Map<String, Object> row = header;
        EntityType owner = t;
        int i = 0;
        EntryType e = entryOf(t, segs[0]);
        if (e != null) {
            if (e.getName().equalsIgnoreCase(segs[0])) {
                if (segs.length == 1) {
                    throw new IllegalArgumentException("an entry is not a value: " + path);
                }
                i = 1;
            }
            row = ctx.get(lower(e.getName()));
            owner = e;
        }
        for (; ; i++) {
            if (row == null) {
                return null;
            }
            FieldProperty f = owner.getField(segs[i]);
            if (f == null && !"id".equalsIgnoreCase(segs[i])) {
                throw new IllegalArgumentException("no field " + segs[i] + " in " + owner.getName() + " (" + path + ")");
            }
            Object v = row.get(f == null ? "id" : lower(f.getName()));
            if (i == segs.length - 1) {
                return v;
            }
            if (f == null || !f.isBasedata()) {
                throw new IllegalArgumentException(segs[i] + " is not a basedata field (" + path + ")");
            }
            if (i == segs.length - 2 && "id".equalsIgnoreCase(segs[i + 1])) {
                return v;
            }
            owner = EntityMetadataCache.getDataEntityType(f.getBaseEntity());
            row = v == null ? null : row(f.getBaseEntity(), v);
        }
    }

    /** A value converted to the field's type (basedata: the id; mulbasedata: the ids). */
    public static Object convert(FieldProperty f, Object v) {
        if (v == null || v instanceof String && ((String) v).trim().isEmpty() && !"text".equals(f.getType())) {
            return null;
        }
        switch (f.getType()) {
            case "int":
                return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : new BigDecimal(v.toString().trim()).intValue();
            case "decimal":
                return v instanceof BigDecimal ? v : new BigDecimal(v.toString().trim());
            case "date":
                return v instanceof Date ? v : v instanceof Number ? new Date(((Number) v).longValue()) : parseDate(v.toString());
            case "boolean":
                return v instanceof Boolean ? v : v instanceof Number ? ((Number) v).intValue() != 0
                        : "1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim());
            case "basedata":
                Long id = toLong(v);
                return id == null || id == 0L ? null : id;
            case "mulbasedata":
                List<Long> ids = new ArrayList<>();
                for (Object x : v instanceof Collection ? (Collection<?>) v : Collections.singletonList(v)) {
                    ids.add(toLong(x));
                }
                return ids;
            default:
                return v.toString();
        }
    }

    /** An id as Long (a loaded object gives its id); null for null or blank. */
    private static Long toLong(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null || v.toString().trim().isEmpty()) {
            return null;
        }
        return v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
    }

    /** "yyyy-MM-dd", "yyyy-MM-dd HH:mm[:ss]", or "today", "today-3", "today+1" [+ " HH:mm[:ss]"]. */
    public static Date parseDate(String text) {
        String s = text.trim();
        Matcher m = TODAY.matcher(s.toLowerCase(Locale.ROOT));
        if (m.matches()) {
            Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, m.group(3) == null ? 0 : Integer.parseInt(m.group(3)));
            c.set(Calendar.MINUTE, m.group(4) == null ? 0 : Integer.parseInt(m.group(4)));
            c.set(Calendar.SECOND, m.group(5) == null ? 0 : Integer.parseInt(m.group(5)));
            c.set(Calendar.MILLISECOND, 0);
            if (m.group(1) != null) {
                c.add(Calendar.DAY_OF_MONTH, ("-".equals(m.group(1)) ? -1 : 1) * Integer.parseInt(m.group(2)));
            }
            return c.getTime();
        }
        for (String pattern : new String[] {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"}) {
            Date d = Expr.parseDate(s, pattern);
            if (d != null) {
                return d;
            }
        }
        throw new IllegalArgumentException("not a date: " + text);
    }

    private static String lower(String s) {
        return s.toLowerCase(Locale.ROOT);
    }
}
