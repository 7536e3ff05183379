// Small working replacement of the maker's module kd.hdtc.hrdbs: null-safe collection checks
package kd.hdtc.hrdbs.common.util;

import java.util.Collection;

public class CollectionUtils {
    public static boolean isEmpty(Collection<?> c) { return c == null || c.isEmpty(); }
    public static boolean isNotEmpty(Collection<?> c) { return !isEmpty(c); }
}
