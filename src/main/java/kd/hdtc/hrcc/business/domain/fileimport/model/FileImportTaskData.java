/*
 * One page of import tasks for the task board.
 */
package kd.hdtc.hrcc.business.domain.fileimport.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.hdtc.hrcc.common.constants.HRCCConstants;

/**
 * 导入任务分页数据
 */
public class FileImportTaskData implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * At most pageSize beans, with the newest task id first; the list is empty when the page lies
     * past the last task.
     */
    private List<FileImportTaskBean> taskList;

    /**
     * 页码，从 0 开始
     */
    private int pageIndex;

    /**
     * Echoed as passed. A value of zero or less comes with an empty list and a total of 0.
     */
    private int pageSize;

    /**
     * 总页数
     */
    private int total;

    /**
     * 枚举字段的选项，合并到看板数据中
     */
    private Map<String, Object> enumFieldMap = new HashMap<>(HRCCConstants.MAP_SIZE);

    public List<FileImportTaskBean> getTaskList() {
        return taskList;
    }

    public void setTaskList(List<FileImportTaskBean> taskList) {
        this.taskList = taskList;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    /**
     * Receives the caller's raw value even when it is negative, though such a page is sliced as
     * page 0.
     */
    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    /**
     * A page count rounded up, not a task count: 23 tasks at pageSize 10 give 3.
     */
    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public Map<String, Object> getEnumFieldMap() {
        return enumFieldMap;
    }

    /**
     * getAllValidTaskInfoList replaces the default empty map with an ordered one holding
     * taskStatusName and taskType options.
     */
    public void setEnumFieldMap(Map<String, Object> enumFieldMap) {
        this.enumFieldMap = enumFieldMap;
    }
}
