// Stand-in for the host platform: a report's filter values by field key. Basedata = the loaded object,
// multi-basedata = a collection of the loaded objects (null when nothing is chosen).
package kd.bos.entity.report;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class FilterInfo {
    private final Map<String, Object> values = new HashMap<>();

    public void put(String key, Object value) {
        values.put(key.toLowerCase(), value);
    }

    public Object getValue(String key) {
        return values.get(key.toLowerCase());
    }

    public DynamicObject getDynamicObject(String key) {
        return (DynamicObject) getValue(key);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        return (DynamicObjectCollection) getValue(key);
    }

    public String getString(String key) {
        Object v = getValue(key);
        return v == null ? null : v.toString();
    }

    public Date getDate(String key) {
        return (Date) getValue(key);
    }

    /** The model already converted a boolean field's value to a Boolean. */
    public boolean getBoolean(String key) {
        return Boolean.TRUE.equals(getValue(key));
    }
}
