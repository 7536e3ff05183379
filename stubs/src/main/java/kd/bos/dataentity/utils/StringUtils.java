// Stand-in for the kd.bos host: null-safe string comparison
package kd.bos.dataentity.utils;

public class StringUtils {
    public static boolean equals(String a, String b) { return a == null ? b == null : a.equals(b); }
}
