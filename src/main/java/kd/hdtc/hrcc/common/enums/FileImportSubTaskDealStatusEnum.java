/*
 * Deal status of one sub-task row of an import task (successentryentity.dealstatus).
 */
package kd.hdtc.hrcc.common.enums;

/**
 * 子任务处理状态
 */
public enum FileImportSubTaskDealStatusEnum {

    SUCCESS("1");

    private final String status;

    FileImportSubTaskDealStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
