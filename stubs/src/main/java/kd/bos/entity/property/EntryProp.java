// Stand-in for the kd.bos host: entry (row collection) property
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectType;

public class EntryProp extends FieldProp {
    private final DynamicObjectType itemType;
    private final boolean tree;

    public EntryProp(String name, DynamicObjectType itemType, boolean tree) { this(name, "entry", itemType, tree); }

    protected EntryProp(String name, String type, DynamicObjectType itemType, boolean tree) {
        super(name, type);
        this.itemType = itemType;
        this.tree = tree;
    }

    public DynamicObjectType getItemType() { return itemType; }

    public DynamicObjectType getDynamicCollectionItemPropertyType() { return itemType; }

    public boolean isTree() { return tree; }
}
