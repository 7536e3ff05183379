// Stand-in for the kd.bos host: a data record of some DynamicObjectType, with dotted-path access
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.store.RecordStore;

public class DynamicObject implements Serializable {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                values.put(p.getName(), new DynamicObjectCollection(((EntryProp) p).getDynamicCollectionItemPropertyType(), this));
            } else if (p instanceof MulBasedataProp) {
                values.put(p.getName(), new DynamicObjectCollection(((MulBasedataProp) p).getDynamicCollectionItemPropertyType(), this));
            } else if (p instanceof FieldProp) {
                values.put(p.getName(), defaultOf((FieldProp) p));
            }
        }
    }

    public DynamicObjectType getDynamicObjectType() { return type; }

    public boolean containsProperty(String name) { return type.getProperty(name) != null; }

    public Object get(String name) {
        if (type.getProperty(name) != null) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (head instanceof DynamicObjectCollection) {
                head = ((DynamicObjectCollection) head).isEmpty() ? null : ((DynamicObjectCollection) head).get(0);
            }
            return head instanceof DynamicObject ? ((DynamicObject) head).get(rest) : null;
        }
        IDataEntityProperty ref = refOfIdName(name);
        if (ref != null) {
            Object v = values.get(ref.getName());
            return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : null;
        }
        throw new IllegalArgumentException("Entity " + type.getName() + " has no property " + name);
    }

    public void set(String name, Object value) {
        IDataEntityProperty p = type.getProperty(name);
        if (p == null) {
            int dot = name.lastIndexOf('.');
            Object head = dot > 0 ? get(name.substring(0, dot)) : null;
            if (head instanceof DynamicObject) {
                ((DynamicObject) head).set(name.substring(dot + 1), value);
                return;
            }
            IDataEntityProperty ref = refOfIdName(name);
            if (ref == null) {
                throw new IllegalArgumentException("Entity " + type.getName() + " has no property " + name);
            }
            p = ref;
        }
        if (p instanceof EntryProp || p instanceof MulBasedataProp) {
            replaceRows(p, value);
        } else {
            values.put(p.getName(), p instanceof FieldProp ? convert((FieldProp) p, value) : value);
        }
    }

    public String getString(String name) { return Values.text(get(name)); }

    public long getLong(String name) { return Values.toLong(get(name)); }

    public int getInt(String name) { return (int) Values.toLong(get(name)); }

    public boolean getBoolean(String name) { return Values.toBool(get(name)); }

    public DynamicObject getDynamicObject(String name) { return (DynamicObject) get(name); }

    public DynamicObjectCollection getDynamicObjectCollection(String name) { return (DynamicObjectCollection) get(name); }

    public Object getPkValue() { return type.getProperty("id") == null ? null : values.get("id"); }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(type.getName()).append('{');
        for (IDataEntityProperty p : type.getProperties()) {
            Object v = values.get(p.getName());
            sb.append(sb.charAt(sb.length() - 1) == '{' ? "" : ", ").append(p.getName()).append('=');
            sb.append(v instanceof DynamicObject ? ((DynamicObject) v).type.getName() + "#" + ((DynamicObject) v).getPkValue() : v);
        }
        return sb.append('}').toString();
    }

    private IDataEntityProperty refOfIdName(String name) {
        if (!name.endsWith("_id")) {
            return null;
        }
        IDataEntityProperty ref = type.getProperty(name.substring(0, name.length() - 3));
        return ref instanceof BasedataProp ? ref : null;
    }

    private void replaceRows(IDataEntityProperty p, Object value) {
        DynamicObjectCollection live = (DynamicObjectCollection) values.get(p.getName());
        if (value == live) {
            return;
        }
        List<Object> items = new ArrayList<>();
        if (value instanceof Collection) {
            items.addAll((Collection<?>) value);
        } else if (value instanceof Object[]) {
            items.addAll(Arrays.asList((Object[]) value));
        } else if (value != null) {
            items.add(value);
        }
        live.clear();
        for (Object item : items) {
            if (p instanceof EntryProp || (item instanceof DynamicObject && ((DynamicObject) item).containsProperty("fbasedataid"))) {
                live.add((DynamicObject) item);
            } else {
                DynamicObject row = new DynamicObject(live.getDynamicObjectType());
                row.set("fbasedataid", item);
                live.add(row);
            }
        }
    }

    private static Object defaultOf(FieldProp p) {
        if (p.getDefaultValue() != null) {
            return convert(p, p.getDefaultValue());
        }
        switch (p.getType()) {
            case "long": case "bigint": return 0L;
            case "integer": return 0;
            case "boolean": return Boolean.FALSE;
            case "text": case "muliLangText": case "largetext": case "mulcombo": case "picture": return "";
            default: return null;
        }
    }

    private static Object convert(FieldProp p, Object v) {
        if (p instanceof BasedataProp) {
            if (v == null || v instanceof DynamicObject) {
                return v;
            }
            return Values.blank(v) || (v instanceof Number && ((Number) v).longValue() == 0) ? null
                    : RecordStore.reference(((BasedataProp) p).getBaseEntityId(), v);
        }
        switch (p.getType()) {
            case "long": case "bigint": return Values.toLongOrKeep(v);
            case "integer": return Values.blank(v) ? null : (Object) (int) Values.toLong(v);
            case "boolean": return Values.toBool(v);
            case "date": return Values.toDate(v);
            case "combo": return v == null || v instanceof String ? v : v.toString();
            case "text": case "largetext": case "mulcombo": return v == null ? "" : v instanceof String ? v : v.toString();
            case "muliLangText": case "picture": return v == null ? "" : v;
            default: return v;
        }
    }

}
