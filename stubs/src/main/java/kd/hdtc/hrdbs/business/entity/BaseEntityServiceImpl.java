// Small working replacement of the maker's module kd.hdtc.hrdbs: entity service over the record store
package kd.hdtc.hrdbs.business.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.RecordStore;
import kd.hdtc.hrdbs.common.util.platform.DynamicObjectUtils;

public class BaseEntityServiceImpl implements IBaseEntityService {
    private final String entityNumber;

    public BaseEntityServiceImpl(String entityNumber) { this.entityNumber = entityNumber; }

    @Override public DynamicObject generateEmptyDynamicObject() { return RecordStore.newObject(entityNumber); }

    @Override public Map<Object, DynamicObject> getMapFromCache(String selectFields, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject obj : RecordStore.query(entityNumber, filters)) map.put(obj.getPkValue(), obj);
        return map;
    }

    @Override public DynamicObject queryOne(String selectFields, Object pk) { return queryById(pk); }

    @Override public DynamicObject queryById(Object pk) { return pk == null ? null : RecordStore.load(entityNumber, pk); }

    @Override public DynamicObject queryByNumber(String number) {
        List<DynamicObject> list = RecordStore.query(entityNumber, new QFilter("number", "=", number));
        return list.isEmpty() ? null : list.get(0);
    }

    @Override public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return RecordStore.query(entityNumber, filters).toArray(new DynamicObject[0]);
    }

    @Override public boolean isExists(QFilter filter) { return !RecordStore.query(entityNumber, filter).isEmpty(); }

    @Override public boolean delete(Object pk) { return pk != null && RecordStore.delete(entityNumber, pk); }

    @Override public Object save(DynamicObject obj) { return RecordStore.save(obj); }

    @Override public List<DynamicObject> queryOriginalList(String selectFields, QFilter[] filters) {
        List<String> fields = new ArrayList<>();
        for (String f : selectFields.split(",")) if (!f.trim().isEmpty()) fields.add(f.trim());
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
        // the first entry named by a dotted select drives the rows
        String entry = null;
        for (String f : fields) {
            int dot = f.indexOf('.');
            if (dot > 0 && mainType.getProperty(f.substring(0, dot)) instanceof EntryProp) { entry = f.substring(0, dot); break; }
        }
        DynamicObjectType rowType = new DynamicObjectType(entityNumber);
        for (String f : fields) rowType.addProperty(newProp(f));
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject rec : RecordStore.query(entityNumber, filters)) {
            List<DynamicObject> entryRows = entry == null ? null : rec.getDynamicObjectCollection(entry);
            if (entryRows == null || entryRows.isEmpty()) {
                entryRows = new ArrayList<>();
                entryRows.add(null); // one row with empty entry columns, like a left join
            }
            for (DynamicObject entryRow : entryRows) {
                DynamicObject row = new DynamicObject(rowType);
                for (String f : fields) {
                    boolean inEntry = entry != null && f.startsWith(entry + ".");
                    Object v = inEntry ? DynamicObjectUtils.value(entryRow, f.substring(entry.length() + 1)) : DynamicObjectUtils.value(rec, f);
                    row.set(f, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
                }
                rows.add(row);
            }
        }
        return rows;
    }

    private static FieldProp newProp(String name) {
        return new FieldProp(name, "text");
    }
}
