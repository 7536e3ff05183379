// Stand-in for the kd.bos host: multi-reference field; rows hold fbasedataid (the referenced object)
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectType;

public class MulBasedataProp extends FieldProp {
    private final String baseEntityId;
    private final DynamicObjectType rowType;

    public MulBasedataProp(String name, String baseEntityId) {
        super(name, "mulbasedata");
        this.baseEntityId = baseEntityId;
        this.rowType = new DynamicObjectType(name);
        rowType.addProperty(new BasedataProp("fbasedataid", baseEntityId));
    }

    public String getBaseEntityId() { return baseEntityId; }

    public DynamicObjectType getDynamicCollectionItemPropertyType() { return rowType; }
}
