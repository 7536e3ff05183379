// Stand-in for the kd.bos host: the rows of an entry or multi-basedata field
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final DynamicObjectType rowType;

    public DynamicObjectCollection(DynamicObjectType rowType, DynamicObject parent) {
        this.rowType = rowType;
    }

    public DynamicObjectType getDynamicObjectType() { return rowType; }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(rowType);
        add(row);
        if (row.containsProperty("seq")) {
            row.set("seq", size());
        }
        return row;
    }
}
