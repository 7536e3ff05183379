/*
 * Constants of the set items (hrcc_setitem).
 */
package kd.hdtc.hrcc.common.constants;

/**
 * 设置项常量
 */
public class ConfItemConstants {

    /**
     * 设置项类型，取值同 hrcc_setitem.configtype
     */
    public enum ConfigTypeEnum {
        BASIC_CONFIG("1"),
        VIEW("4");

        private final String value;

        ConfigTypeEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
