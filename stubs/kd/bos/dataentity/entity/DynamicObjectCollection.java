// Stand-in for the host platform: the rows of an entry, a multi-basedata value or a query result.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.entity.EntityType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private final EntityType type;

    public DynamicObjectCollection() {
        this(null);
    }

    public DynamicObjectCollection(EntityType type) {
        this.type = type;
    }

    /** Appends a new empty row of the row type and returns it. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        add(row);
        return row;
    }
}
