/*
 * File field types of an import config row (cfgentryentity.fieldtype).
 */
package kd.hdtc.hrcc.common.enums;

/**
 * 附件字段类型
 */
public enum FileFieldTypeEnum {

    PICTURE("0"),
    ATTACHMENT_FIELD("1"),
    ATTACHMENT_PANEL("2");

    private final String type;

    FileFieldTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
