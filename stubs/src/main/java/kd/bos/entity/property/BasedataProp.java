// Stand-in for the kd.bos host: reference (base data) field; its value is a DynamicObject of the referenced entity
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;

public class BasedataProp extends FieldProp {
    private final String baseEntityId;
    private String numberProp = "number";
    private String displayProp = "name";

    public BasedataProp(String name, String baseEntityId) {
        super(name, "basedata");
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() { return baseEntityId; }

    public String getNumberProp() { return numberProp; }

    public void setNumberProp(String numberProp) { this.numberProp = numberProp; }

    public String getDisplayProp() { return displayProp; }

    public void setDisplayProp(String displayProp) { this.displayProp = displayProp; }

    public IDataEntityProperty getNumbProp() { return refProperty(numberProp); }

    public IDataEntityProperty getDispProp() { return refProperty(displayProp); }

    private IDataEntityProperty refProperty(String key) {
        return key == null || !EntityMetadataCache.exists(baseEntityId) ? null
                : EntityMetadataCache.getDataEntityType(baseEntityId).getProperty(key);
    }
}
