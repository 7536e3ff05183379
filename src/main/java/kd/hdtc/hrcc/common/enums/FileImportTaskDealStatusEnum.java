/*
 * Status of a file-import task (taskstatus of the task entity).
 */
package kd.hdtc.hrcc.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 导入任务状态
 */
public enum FileImportTaskDealStatusEnum {

    /**
     * The codes 0 to 4 are what the task entity stores in taskstatus. The import tests read "2"
     * after a finished import and "3" after a sheet of another scene.
     */
    UN_EXECUTE("0") {
        @Override
        public String getName() {
            // Each constant looks up its label by resource key and project on every call, instead
            // of holding it in a field.
            return ResManager.loadKDString("未执行", "FileImportTaskDealStatusEnum_0", "hdtc-hrcc-common", new Object[0]);
        }
    },
    EXECUTING("1") {
        @Override
        public String getName() {
            return ResManager.loadKDString("执行中", "FileImportTaskDealStatusEnum_1", "hdtc-hrcc-common", new Object[0]);
        }
    },
    COMPLETE("2") {
        @Override
        public String getName() {
            return ResManager.loadKDString("已完成", "FileImportTaskDealStatusEnum_2", "hdtc-hrcc-common", new Object[0]);
        }
    },
    FAIL("3") {
        @Override
        public String getName() {
            return ResManager.loadKDString("失败", "FileImportTaskDealStatusEnum_3", "hdtc-hrcc-common", new Object[0]);
        }
    },
    ABORTED("4") {
        @Override
        public String getName() {
            return ResManager.loadKDString("已终止", "FileImportTaskDealStatusEnum_4", "hdtc-hrcc-common", new Object[0]);
        }
    };

    private final String status;

    FileImportTaskDealStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Abstract, so every constant must supply its own label body.
     */
    public abstract String getName();

    /**
     * 根据状态值获取枚举，未知返回 null
     */
    public static FileImportTaskDealStatusEnum getByStatus(String status) {
        // Compares with value.status.equals(status), so a null or unknown code such as "9" matches
        // nothing and yields null. Callers must check the result.
        for (FileImportTaskDealStatusEnum value : values()) {
            if (value.status.equals(status)) {
                return value;
            }
        }
        return null;
    }
}
