// Stand-in for the kd.bos host: the type of a dynamic object (entity or entry row) with its properties
package kd.bos.dataentity.entity;

import java.io.Serializable;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.FieldProp;

public class DynamicObjectType implements IDataEntityType, Serializable {
    private final String name;
    private String alias = "";
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name) { this.name = name; }

    @Override
    public String getName() { return name; }

    @Override
    public String getAlias() { return alias; }

    public void setAlias(String alias) { this.alias = alias; }

    @Override
    public DataEntityPropertyCollection getProperties() { return properties; }

    public IDataEntityProperty getProperty(String propertyName) { return properties.get(propertyName); }

    public void addProperty(IDataEntityProperty property) {
        properties.add(property);
        if (property instanceof FieldProp && ((FieldProp) property).getParent() == null) {
            ((FieldProp) property).setParent(this);
        }
    }

    @Override
    public String toString() { return name; }
}
