// Stand-in for the kd.bos host: a field of an entity type (also serves the field kinds without a class of their own)
package kd.bos.entity.property;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FieldProp implements IDataEntityProperty, Serializable {
    private final String name;
    private final String type;
    private String alias = "";
    private LocaleString displayName;
    private Object defaultValue;
    private final Map<String, String> comboItems = new LinkedHashMap<>();
    private DynamicObjectType parent;

    public FieldProp(String name, String type) {
        this.name = name;
        this.type = type;
        this.displayName = new LocaleString(name);
    }

    @Override
    public String getName() { return name; }

    public String getType() { return type; }

    @Override
    public String getAlias() { return alias; }

    public void setAlias(String alias) { this.alias = alias; }

    @Override
    public LocaleString getDisplayName() { return displayName; }

    public void setDisplayName(LocaleString displayName) { this.displayName = displayName; }

    public Object getDefaultValue() { return defaultValue; }

    public void setDefaultValue(Object defaultValue) { this.defaultValue = defaultValue; }

    public Map<String, String> getComboItems() { return comboItems; }

    public DynamicObjectType getParent() { return parent; }

    public void setParent(DynamicObjectType parent) { this.parent = parent; }

    @Override
    public String toString() { return name; }
}
