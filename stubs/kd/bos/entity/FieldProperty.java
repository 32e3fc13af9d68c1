// Stand-in for the host platform: a field of an entity schema (src/main/resources/entity/<name>.json).
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FieldProperty implements IDataEntityProperty {
    private final String name;
    private final String type;
    private final String baseEntity;
    private final String caption;
    private final EntityType parent;
    private EntryType rowType;

    public FieldProperty(String name, String type, String baseEntity, String caption, EntityType parent) {
        this.name = name;
        this.type = type == null ? "text" : type;
        this.baseEntity = baseEntity;
        this.caption = caption;
        this.parent = parent;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return new LocaleString(caption == null ? name : caption);
    }

    @Override
    public EntityType getParent() {
        return parent;
    }

    /** text | int | decimal | date | boolean | basedata | mulbasedata */
    public String getType() {
        return type;
    }

    /** The target entity of a basedata or mulbasedata field, else null. */
    public String getBaseEntity() {
        return baseEntity;
    }

    public boolean isBasedata() {
        return "basedata".equals(type);
    }

    public boolean isMulBasedata() {
        return "mulbasedata".equals(type);
    }

    /** The row type of a mulbasedata value: one basedata field "fbasedataid"; null for other fields. */
    public EntryType getRowType() {
        if (rowType == null && isMulBasedata()) {
            rowType = new EntryType(name);
            rowType.fields.put("fbasedataid", new FieldProperty("fbasedataid", "basedata", baseEntity, caption, rowType));
        }
        return rowType;
    }
}
