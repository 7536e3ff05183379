// Small working replacement of the maker's module kd.hdtc.hrdbs: large-text reading on dynamic objects
package kd.hdtc.hrdbs.common.util.platform;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicObjectUtils {
    /** The full text of a large-text field: its non-empty key_tag companion, else the field itself; null when absent. */
    public static String getBigText(DynamicObject obj, String key) {
        Object tag = value(obj, key + "_tag");
        if (tag != null && !tag.toString().isEmpty()) return tag.toString();
        Object v = value(obj, key);
        return v == null ? null : v.toString();
    }

    /** Extra (the entity service's selects use it too): what DynamicObject.get gives for the path; null when a property on it is absent. */
    public static Object value(DynamicObject obj, String path) {
        if (obj == null) return null;
        try {
            return obj.get(path);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
