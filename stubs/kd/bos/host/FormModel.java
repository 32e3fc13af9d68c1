// Stand-in for the host platform: a form's data model, backed by one DynamicObject of the form's entity type
// (the bound entity, or a type built from the layout's fields and entries).
package kd.bos.host;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;

public class FormModel implements IDataModel {
    private final DynamicObject data;

    public FormModel(DynamicObject data) {
        this.data = data;
    }

    public MainEntityType getType() {
        return (MainEntityType) data.getDataEntityType();
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, 0);
    }

    @Override
    public Object getValue(String key, int row) {
        return target(key, row).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, 0);
    }

    /** Sets a head field, or an entry field in the given row (the row after the last is added); the object
     *  converts the value to the field's type (basedata: an id, mulbasedata: a collection of ids,
     *  date: "yyyy-MM-dd" or "today-1"). */
    @Override
    public void setValue(String key, Object value, int row) {
        EntryType entry = entryOf(key);
        if (entry != null && row == getEntryEntity(entry.getName()).size()) {
            createNewEntryRow(entry.getName()); // the row after the last: the user adds a grid row first
        }
        target(key, row).set(key, value);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String key) {
        return data.getDynamicObjectCollection(key);
    }

    @Override
    public int createNewEntryRow(String key) {
        DynamicObjectCollection rows = getEntryEntity(key);
        rows.addNew();
        return rows.size() - 1;
    }

    /** The entry that holds the field, or null for a head field. */
    private EntryType entryOf(String key) {
        MainEntityType type = getType();
        if (type.getField(key) != null) {
            return null;
        }
        for (EntryType entry : type.getEntries().values()) {
            if (entry.getField(key) != null) {
                return entry;
            }
        }
        throw new IllegalArgumentException("form has no field " + key);
    }

    private DynamicObject target(String key, int row) {
        EntryType entry = entryOf(key);
        return entry == null ? data : data.getDynamicObjectCollection(entry.getName()).get(row);
    }
}
