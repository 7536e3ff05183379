/*
 * Type of a file-import task (tasktype of the task entity).
 */
package kd.hdtc.hrcc.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 导入任务类型
 */
public enum FileImportTaskTypeEnum {

    /**
     * "0" marks an upload task and "1" a delete task. The delete-file test expects "1" in the
     * tasktype of the task it creates.
     */
    IMPORT("0") {
        @Override
        public String getName() {
            return ResManager.loadKDString("附件导入", "FileImportTaskTypeEnum_0", "hdtc-hrcc-common", new Object[0]);
        }
    },
    DELETE("1") {
        @Override
        public String getName() {
            return ResManager.loadKDString("附件删除", "FileImportTaskTypeEnum_1", "hdtc-hrcc-common", new Object[0]);
        }
    };

    private final String type;

    FileImportTaskTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public abstract String getName();

    /**
     * 根据类型值获取枚举，未知返回 null
     */
    public static FileImportTaskTypeEnum getByType(String type) {
        // Same lookup as the status enum: a null or unknown type gives null, because equals is
        // called on the constant's own code.
        for (FileImportTaskTypeEnum value : values()) {
            if (value.type.equals(type)) {
                return value;
            }
        }
        return null;
    }
}
