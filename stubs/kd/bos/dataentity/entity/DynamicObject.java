// Stand-in for the host platform: one entity object (or entry row, or query row).
// Names are matched without regard to case; a query row keeps its columns as written and finds
// them exactly first. A basedata field holds an id and gives the loaded object (looked up in the
// store when first read); "X_id" reads/sets the id. A mulbasedata value is a collection of rows
// whose "fbasedataid" is the loaded object. get("a.b") walks into references.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.FieldProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;

public class DynamicObject {
    private final EntityType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Map<String, DynamicObject> refs = new HashMap<>();

    /** An empty object of the type (entries and mulbasedata values as empty collections); null type = a query row. */
    public DynamicObject(EntityType type) {
        this.type = type;
        if (type == null) {
            return;
        }
        values.put("id", 0L);
        for (Object p : type.getFields().values()) {
            FieldProperty f = (FieldProperty) p;
            if (f.isMulBasedata()) {
                values.put(f.getName(), new DynamicObjectCollection(f.getRowType()));
            }
        }
        if (type instanceof MainEntityType) {
            for (EntryType e : ((MainEntityType) type).getEntries().values()) {
                values.put(e.getName(), new DynamicObjectCollection(e));
            }
        }
    }

    public EntityType getDataEntityType() {
        return type;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public Object get(String name) {
        String key = key(name);
        if (key != null) {
            return value(key);
        }
        FieldProperty ref = idField(name);
        if (ref != null) {
            return values.get(ref.getName());
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            if (head == null) {
                return null;
            }
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(name.substring(dot + 1));
            }
        }
        throw new IllegalArgumentException("no field " + name + (type == null ? "" : " in " + type.getName()));
    }

    public void set(String name, Object value) {
        String key = key(name);
        FieldProperty f = key == null ? idField(name) : field(key);
        if (key == null && f == null) {
            if (type != null) {
                throw new IllegalArgumentException("no field " + name + " in " + type.getName());
            }
            values.put(name, value);
            return;
        }
        if (f == null) {
            values.put(key, "id".equalsIgnoreCase(key) && value != null ? Long.valueOf(value.toString()) : value);
            return;
        }
        key = f.getName();
        refs.remove(key);
        if (f.isBasedata() && value instanceof DynamicObject) {
            refs.put(key, (DynamicObject) value);
            values.put(key, ((DynamicObject) value).getPkValue());
        } else if (f.isMulBasedata() && !(value instanceof DynamicObjectCollection)) {
            DynamicObjectCollection rows = new DynamicObjectCollection(f.getRowType());
            if (value instanceof Collection) {
                for (Object v : (Collection<?>) value) {
                    rows.addNew().set("fbasedataid", v);
                }
            }
            values.put(key, rows);
        } else {
            values.put(key, f.isMulBasedata() ? value : Store.convert(f, value));
        }
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null ? 0L : v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString().trim());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null) {
            FieldProperty f = field(key(name));
            return f != null && "decimal".equals(f.getType()) ? BigDecimal.ZERO : null;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    private Object value(String key) {
        Object v = values.get(key);
        FieldProperty f = field(key);
        if (v == null || f == null || !f.isBasedata()) {
            return v;
        }
        DynamicObject o = refs.get(key);
        if (o == null) {
            o = BusinessDataServiceHelper.loadSingle(v, MetadataServiceHelper.getDataEntityType(f.getBaseEntity()));
            if (o != null) {
                refs.put(key, o);
            }
        }
        return o;
    }

    /** The key under which name is held (a field, an entry, "id" or a query column); null if none. */
    private String key(String name) {
        if (values.containsKey(name)) {
            return name;
        }
        String n = name.trim();
        if (type != null) {
            FieldProperty f = type.getField(n);
            if (f != null) {
                return f.getName();
            }
            EntryType e = type instanceof MainEntityType ? ((MainEntityType) type).getEntry(n) : null;
            if (e != null) {
                return e.getName();
            }
        }
        for (String k : values.keySet()) {
            if (k.equalsIgnoreCase(n)) {
                return k;
            }
        }
        return null;
    }

    private FieldProperty field(String key) {
        return type == null || key == null ? null : type.getField(key);
    }

    /** The basedata field X of a name "X_id", else null. */
    private FieldProperty idField(String name) {
        String n = name.trim();
        if (type == null || !n.toLowerCase().endsWith("_id")) {
            return null;
        }
        FieldProperty f = type.getField(n.substring(0, n.length() - 3));
        return f != null && f.isBasedata() ? f : null;
    }

    @Override
    public String toString() {
        return (type == null ? "" : type.getName()) + values;
    }
}
