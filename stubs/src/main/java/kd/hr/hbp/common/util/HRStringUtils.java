// Small working replacement of the maker's module kd.hr.hbp: null-safe string checks
package kd.hr.hbp.common.util;

public class HRStringUtils {
    public static boolean equals(String a, String b) { return a == null ? b == null : a.equals(b); }
    public static boolean isEmpty(String s) { return s == null || s.isEmpty(); }
    public static boolean isNotEmpty(String s) { return !isEmpty(s); }
}
