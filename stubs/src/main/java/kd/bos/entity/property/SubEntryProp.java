// Stand-in for the kd.bos host: entry nested in an entry row
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectType;

public class SubEntryProp extends EntryProp {
    public SubEntryProp(String name, DynamicObjectType itemType, boolean tree) { super(name, "subentry", itemType, tree); }
}
