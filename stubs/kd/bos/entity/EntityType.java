// Stand-in for the host platform: the fields of an entity or of one of its entries.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class EntityType {
    protected final String name;
    protected final Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();

    protected EntityType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** This level's own fields (an entity's header fields, an entry's fields), in schema order. */
    public Map<String, IDataEntityProperty> getFields() {
        return fields;
    }

    /** This level's own field by name, matched without regard to case; null if none. */
    public FieldProperty getField(String key) {
        if (key == null) {
            return null;
        }
        String k = key.trim();
        IDataEntityProperty p = fields.get(k);
        if (p == null) {
            for (Map.Entry<String, IDataEntityProperty> e : fields.entrySet()) {
                if (e.getKey().equalsIgnoreCase(k)) {
                    return (FieldProperty) e.getValue();
                }
            }
        }
        return (FieldProperty) p;
    }

    void addFields(JSONObject spec) {
        if (spec == null) {
            return;
        }
        for (String key : spec.keySet()) {
            JSONObject f = spec.getJSONObject(key);
            fields.put(key, new FieldProperty(key, f.getString("type"), f.getString("entity"), f.getString("caption"), this));
        }
    }
}
