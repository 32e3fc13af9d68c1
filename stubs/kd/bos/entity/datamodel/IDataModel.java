// Stand-in for the host platform: a form's data model (kd.bos.host.FormModel implements it).
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {
    DynamicObject getDataEntity();

    /** A head field's value; for an entry field, its value in the entry's first row. */
    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    DynamicObjectCollection getEntryEntity(String key);

    /** Appends a row to the entry and returns its index. */
    int createNewEntryRow(String key);
}
