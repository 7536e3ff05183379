/*
 * Operators of the quick filter of the file-import task list: the id sent by the front-end
 * table control and the QFilter operator it stands for.
 */
package kd.hdtc.hrcc.common.enums;

/**
 * 快捷过滤条件
 */
public enum ConditionFilterEnum {

    LIKE("c", "like"),
    NOT_LIKE("nc", "not like"),
    EQUAL("eq", "="),
    NOT_EQUAL("neq", "!="),
    IN("in", "in"),
    NOT_IN("nin", "not in"),
    IS_NULL("null", "is null"),
    IS_NOT_NULL("nnull", "is not null");

    private final String id;

    private final String cp;

    ConditionFilterEnum(String id, String cp) {
        this.id = id;
        this.cp = cp;
    }

    /**
     * 根据条件标识获取运算符，未知标识返回空串
     */
    public static String getCpById(String id) {
        for (ConditionFilterEnum value : values()) {
            if (value.id.equals(id)) {
                return value.cp;
            }
        }
        return "";
    }
}
