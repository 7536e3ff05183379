// Small working replacement of the maker's module kd.hdtc.hrdbs: generic service bound to one entity
package kd.hdtc.hrdbs.business.entity;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public interface IBaseEntityService {
    /** A new, unsaved object of the entity's type with its defaults. */
    DynamicObject generateEmptyDynamicObject();
    /** Matching records keyed by pk, in store order (full records; the select list is not applied). */
    Map<Object, DynamicObject> getMapFromCache(String selectFields, QFilter[] filters);
    /** The full record of that pk, or null. */
    DynamicObject queryOne(String selectFields, Object pk);
    DynamicObject queryById(Object pk);
    /** The first record with that number, or null. */
    DynamicObject queryByNumber(String number);
    DynamicObject[] loadDynamicObjectArray(QFilter[] filters);
    /** Flat rows named by the select strings; one row per row of the entry a dotted select names. */
    List<DynamicObject> queryOriginalList(String selectFields, QFilter[] filters);
    boolean isExists(QFilter filter);
    /** Deletes that record; false (no-op) when it is not stored. */
    boolean delete(Object pk);
    /** Stores the object and returns its pk. */
    Object save(DynamicObject obj);
}
