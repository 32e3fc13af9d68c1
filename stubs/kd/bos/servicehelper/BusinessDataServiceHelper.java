// Stand-in for the host platform: loads whole objects from the in-memory store. The field list
// is checked, but every field is loaded; basedata fields give their objects when read.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        MainEntityType t = MetadataServiceHelper.getDataEntityType(entityName);
        for (String field : selectProperties.split(",")) {
            String root = field.trim().split("\\s*\\.")[0];
            if (!root.isEmpty() && !"id".equalsIgnoreCase(root) && t.findProperty(root) == null && t.getEntry(root) == null) {
                throw new IllegalArgumentException("no field " + field.trim() + " in " + t.getName());
            }
        }
        List<DynamicObject> list = new ArrayList<>();
        for (Map<String, Object> row : Store.find(entityName, filters)) {
            list.add(Store.toObject(t, row));
        }
        return list.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] found = load(entityName, selectProperties, filters);
        return found.length == 0 ? null : found[0];
    }

    /** The object with this id; null if none. */
    public static DynamicObject loadSingle(Object pk, MainEntityType type) {
        Map<String, Object> row = Store.row(type.getName(), pk);
        return row == null ? null : Store.toObject(type, row);
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(MetadataServiceHelper.getDataEntityType(entityName));
    }
}
