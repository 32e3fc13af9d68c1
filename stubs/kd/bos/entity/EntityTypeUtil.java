// Stand-in for the host platform: the filter grid columns of an entity, one map per filterable field:
// fieldName (an entry's fields as "entry.field"), caption, type and, for basedata, the target entity.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class EntityTypeUtil {

    public static List<Map<String, Object>> createFilterColumns(GetFilterFieldsParameter parameter) {
        MainEntityType type = parameter.getMainEntityType();
        List<Map<String, Object>> columns = new ArrayList<>();
        addColumns(columns, "", type, parameter.isNeedMulBasedataField());
        for (EntryType entry : type.getEntries().values()) {
            addColumns(columns, entry.getName() + ".", entry, parameter.isNeedMulBasedataField());
        }
        return columns;
    }

    private static void addColumns(List<Map<String, Object>> columns, String prefix, EntityType type, boolean mulBasedata) {
        for (IDataEntityProperty p : type.getFields().values()) {
            FieldProperty field = (FieldProperty) p;
            if (field.isMulBasedata() && !mulBasedata) {
                continue;
            }
            Map<String, Object> column = new LinkedHashMap<>();
            column.put("fieldName", prefix + field.getName());
            column.put("caption", field.getDisplayName().toString());
            column.put("type", field.getType());
            if (field.getBaseEntity() != null) {
                column.put("entity", field.getBaseEntity());
            }
            columns.add(column);
        }
    }
}
