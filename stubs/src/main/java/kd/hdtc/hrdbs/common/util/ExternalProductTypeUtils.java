// Small working replacement of the maker's module kd.hdtc.hrdbs: external product type of the deployment
package kd.hdtc.hrdbs.common.util;

public class ExternalProductTypeUtils {
    /** True when the deployment setting (system property hrcc.xk) says "true". */
    public static boolean isXKEnvironment() { return Boolean.parseBoolean(System.getProperty("hrcc.xk", "false")); }
}
