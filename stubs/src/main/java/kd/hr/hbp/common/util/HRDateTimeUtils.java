// Small working replacement of the maker's module kd.hr.hbp: the user's date format setting
package kd.hr.hbp.common.util;

import java.text.SimpleDateFormat;

public class HRDateTimeUtils {
    /** The user's date pattern, from system property hrcc.dateformat, default yyyy-MM-dd. */
    public static SimpleDateFormat getUserSettingFormat() {
        return new SimpleDateFormat(System.getProperty("hrcc.dateformat", "yyyy-MM-dd"));
    }
}
