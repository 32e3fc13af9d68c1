// Stand-in for the host platform: an entity's metadata, built from its schema JSON
// {"fields": {...}, "entries": {"<entryKey>": {...}}}.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class MainEntityType extends EntityType {
    private final Map<String, EntryType> entries = new LinkedHashMap<>();

    public MainEntityType(String name) {
        super(name);
    }

    public static MainEntityType parse(String name, JSONObject spec) {
        MainEntityType t = new MainEntityType(name);
        t.addFields(spec.getJSONObject("fields"));
        JSONObject es = spec.getJSONObject("entries");
        if (es != null) {
            for (String key : es.keySet()) {
                EntryType e = new EntryType(key);
                e.addFields(es.getJSONObject(key));
                t.entries.put(key, e);
            }
        }
        return t;
    }

    /** Header fields, then each entry's fields, in schema order (no "id"). */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> all = new LinkedHashMap<>(fields);
        for (EntryType e : entries.values()) {
            all.putAll(e.getFields());
        }
        return all;
    }

    /** A header or entry field by name (without regard to case); null if none. */
    public IDataEntityProperty findProperty(String name) {
        FieldProperty p = getField(name);
        if (p != null) {
            return p;
        }
        for (EntryType e : entries.values()) {
            p = e.getField(name);
            if (p != null) {
                return p;
            }
        }
        return null;
    }

    public Map<String, EntryType> getEntries() {
        return entries;
    }

    /** The entry with this key (without regard to case); null if none. */
    public EntryType getEntry(String key) {
        for (EntryType e : entries.values()) {
            if (e.getName().equalsIgnoreCase(key.trim())) {
                return e;
            }
        }
        return null;
    }
}
