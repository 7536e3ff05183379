/*
 * One import task as the task info page and the task board show it.
 */
package kd.hdtc.hrcc.business.domain.fileimport.model;

import java.io.Serializable;

/**
 * 导入任务信息
 */
public class FileImportTaskBean implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Task primary key as a string. For a task id that no longer exists, this is the only field
     * getValidTaskInfoById fills.
     */
    private String id;

    private String taskNumber;

    /**
     * Read through the config reference as config.name. business is read one step further, as
     * config.businessdomain.name.
     */
    private String configName;

    /**
     * 业务领域名称
     */
    private String business;

    /**
     * The derived status, not the stored one: an EXECUTING task whose rows are all handled is
     * reported as COMPLETE.
     */
    private String taskStatus;

    /**
     * Empty string when the status code matches no enum value.
     */
    private String taskStatusName;

    private String taskType;

    /**
     * Copied from the task's hasfaildata flag, not worked out from failNum.
     */
    private boolean hasFailData;

    /**
     * Read through the creator reference as creator.name.
     */
    private String creatorName;

    /**
     * 失败原因（errorlog）
     */
    private String failureReason;

    /**
     * Counts only success rows whose dealstatus is SUCCESS. failNum below counts every fail row.
     */
    private int successNum;

    private int failNum;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTaskNumber() {
        return taskNumber;
    }

    public void setTaskNumber(String taskNumber) {
        this.taskNumber = taskNumber;
    }

    public String getConfigName() {
        return configName;
    }

    public void setConfigName(String configName) {
        this.configName = configName;
    }

    public String getBusiness() {
        return business;
    }

    public void setBusiness(String business) {
        this.business = business;
    }

    public String getTaskStatus() {
        return taskStatus;
    }

    public void setTaskStatus(String taskStatus) {
        this.taskStatus = taskStatus;
    }

    public String getTaskStatusName() {
        return taskStatusName;
    }

    public void setTaskStatusName(String taskStatusName) {
        this.taskStatusName = taskStatusName;
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public boolean isHasFailData() {
        return hasFailData;
    }

    public void setHasFailData(boolean hasFailData) {
        this.hasFailData = hasFailData;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    public String getFailureReason() {
        return failureReason;
    }

    public void setFailureReason(String failureReason) {
        this.failureReason = failureReason;
    }

    public int getSuccessNum() {
        return successNum;
    }

    public void setSuccessNum(int successNum) {
        this.successNum = successNum;
    }

    public int getFailNum() {
        return failNum;
    }

    public void setFailNum(int failNum) {
        this.failNum = failNum;
    }
}
