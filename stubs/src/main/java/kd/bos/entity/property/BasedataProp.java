// Stand-in for the kd.bos host: reference (base data) field; its value is a DynamicObject of the referenced entity
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;

public class BasedataProp extends FieldProp {
    private final String baseEntityId;

    public BasedataProp(String name, String baseEntityId) {
        super(name, "basedata");
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() { return baseEntityId; }

    /**
     * These names are fixed here, while the platform's reference field takes its number and
     * display property names from the field's metadata settings.
     */
    public String getNumberProp() { return "number"; }

    public String getDisplayProp() { return "name"; }

    public IDataEntityProperty getNumbProp() { return refProperty(getNumberProp()); }

    public IDataEntityProperty getDispProp() { return refProperty(getDisplayProp()); }

    private IDataEntityProperty refProperty(String key) {
        return !EntityMetadataCache.exists(baseEntityId) ? null
                : EntityMetadataCache.getDataEntityType(baseEntityId).getProperty(key);
    }
}
