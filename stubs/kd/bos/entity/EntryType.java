// Stand-in for the host platform: an entry (child rows) of an entity.
package kd.bos.entity;

public class EntryType extends EntityType {
    private final MainEntityType parent;

    public EntryType(String name, MainEntityType parent) {
        super(name);
        this.parent = parent;
    }

    public MainEntityType getParent() {
        return parent;
    }
}
