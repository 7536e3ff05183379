// Small working replacement of the maker's module kd.hdtc.hrdbs: form ids of the config centre pages
package kd.hdtc.hrdbs.common.util;

/** The ids are the same in the XK deployment (isXKEnvironment) and the standard one. */
public class ExternalProductAppPageUtils {
    public static String getInitConfigPage() { return "hrcc_initconfig"; }
    public static String getTemplateTreeListPage() { return "bos_templatetreelist"; }
    public static String getConfItemPage() { return "hrcc_configitems"; }
    public static String getDestAccountPage() { return "hrcc_destaccount"; }
    public static String getThirdApp() { return "hrcc_thirdapp"; }
    public static String getDataPacketPage() { return "hrcc_datapacket"; }
    public static String getPackSchemePage() { return "hrcc_packscheme"; }
}
