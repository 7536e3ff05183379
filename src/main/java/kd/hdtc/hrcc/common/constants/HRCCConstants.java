/*
 * General constants of the hrcc app.
 */
package kd.hdtc.hrcc.common.constants;

/**
 * 通用常量
 */
public class HRCCConstants {

    /**
     * Map 初始容量
     */
    public static final int MAP_SIZE = 16;
}
