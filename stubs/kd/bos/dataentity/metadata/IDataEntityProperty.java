// Stand-in for the host platform: a field of an entity (see kd.bos.entity.FieldProperty).
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityType;

public interface IDataEntityProperty {
    String getName();

    /** The field's caption, or its key when it has none. */
    LocaleString getDisplayName();

    /** The entity or entry (an EntryType) that holds the field. */
    EntityType getParent();
}
