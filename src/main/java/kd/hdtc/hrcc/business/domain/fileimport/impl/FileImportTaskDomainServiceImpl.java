/*
 * Task rules over hrcc_fileimporttask. A task's totalnum is the number of rows to handle; each
 * handled row is a successentryentity row with dealstatus SUCCESS or a failentryentity row, so
 * progress is (success + fail) * 100 / totalnum. A COMPLETE task is at 100; only an executing
 * task may reach 100 by its counts, and it then counts as complete.
 */
package kd.hdtc.hrcc.business.domain.fileimport.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.domain.fileimport.IFileImportTaskDomainService;
import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImportCacheTEntityService;
import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImportTaskEntityService;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportTaskBean;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportTaskData;
import kd.hdtc.hrcc.common.enums.FileImportSubTaskDealStatusEnum;
import kd.hdtc.hrcc.common.enums.FileImportTaskDealStatusEnum;
import kd.hdtc.hrcc.common.enums.FileImportTaskTypeEnum;
import kd.hdtc.hrdbs.common.util.FileUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;

/**
 * 导入任务领域服务实现
 */
public class FileImportTaskDomainServiceImpl implements IFileImportTaskDomainService {

    private final IFileImportTaskEntityService taskEntityService = ServiceFactory.getService(IFileImportTaskEntityService.class);

    private final IFileImportCacheTEntityService cacheEntityService = ServiceFactory.getService(IFileImportCacheTEntityService.class);

    private final FileImportExecuteService fileImportExecuteService = ServiceFactory.getService(FileImportExecuteService.class);

    /**
     * Finds the percentage from the task's own entry rows; COMPLETE short-circuits to 100 before
     * totalnum or any row is read. A SUCCESS success row and a fail row each count as one handled
     * row, and a success row with another dealstatus does not count. Integer division rounds down:
     * totalnum 7 with 3 SUCCESS rows and 2 fail rows gives 500 / 7 = 71.
     */
    @Override
    public int getTaskCompletionProgress(DynamicObject task) {
        String taskStatus = task.getString("taskstatus");
        if (FileImportTaskDealStatusEnum.COMPLETE.getStatus().equals(taskStatus)) {
            return 100;
        }
        int totalNum = task.getInt("totalnum");
        // A zero or negative totalnum returns 0 here, before the division below could divide by
        // zero, so such a task shows 0 unless it is marked COMPLETE.
        if (totalNum <= 0) {
            return 0;
        }
        // Counts can go past totalnum (e.g. 8 handled rows of 7 gives 114), so the result is
        // always clipped below.
        int progress = (getSuccessNum(task) + getFailNum(task)) * 100 / totalNum;
        // 失败、终止、未执行的任务停在 100 以下，页面才保留继续导入等按钮
        int maxProgress = FileImportTaskDealStatusEnum.EXECUTING.getStatus().equals(taskStatus) ? 100 : 99;
        // Only an EXECUTING task can come out at exactly 100, and getTaskStatus relies on that to
        // report it as complete. A terminated task with 7 of 7 rows handled stays at 99.
        return Math.min(progress, maxProgress);
    }

    /**
     * The caller gets a bean back whether or not the task exists. For a missing id only the id is
     * set, and the rest keep their defaults (null strings, false, zero counts).
     */
    @Override
    public FileImportTaskBean getValidTaskInfoById(long taskId) {
        DynamicObject task = taskEntityService.queryById(taskId);
        if (task == null) {
            FileImportTaskBean taskBean = new FileImportTaskBean();
            taskBean.setId(String.valueOf(taskId));
            return taskBean;
        }
        // Status and counts in the bean are derived from the task rows through toTaskBean, not
        // copied from stored totals.
        return toTaskBean(task);
    }

    /**
     * Loads every task that matches the filter, sorts by id, and pages in memory with a 0-based
     * pageIndex. Example: 23 tasks, pageSize 10 and pageIndex 2 give from = 20, beans for
     * positions 20 to 22, and total (23 + 9) / 10 = 3 pages. A pageSize of zero or less gives an
     * empty page and total 0.
     */
    @Override
    public FileImportTaskData getAllValidTaskInfoList(QFilter filter, int pageIndex, int pageSize) {
        // The loaded array is wrapped in a new ArrayList, so the sort below reorders a list of its
        // own. A null filter is passed on as a null filter array, not as an empty one.
        List<DynamicObject> taskList = new ArrayList<>(Arrays.asList(
                taskEntityService.loadDynamicObjectArray(filter == null ? null : new QFilter[]{filter})));
        // 新任务在前
        taskList.sort(Comparator.comparingLong((DynamicObject task) -> task.getLong("id")).reversed());
        List<FileImportTaskBean> pageList = new ArrayList<>(16);
        // A negative pageIndex is treated as page 0 for slicing, but setPageIndex below echoes the
        // raw value. A from past the end yields an empty page.
        int from = Math.max(pageIndex, 0) * pageSize;
        for (int index = from; index < taskList.size() && index < from + pageSize; index++) {
            pageList.add(toTaskBean(taskList.get(index)));
        }
        FileImportTaskData taskData = new FileImportTaskData();
        taskData.setTaskList(pageList);
        taskData.setPageIndex(pageIndex);
        taskData.setPageSize(pageSize);
        // Page count rounded up; the guard keeps a non-positive pageSize from dividing by zero.
        taskData.setTotal(pageSize <= 0 ? 0 : (taskList.size() + pageSize - 1) / pageSize);
        taskData.setEnumFieldMap(getEnumFieldMap());
        return taskData;
    }

    /**
     * 看板筛选用的枚举选项，键与看板回传的字段编码一致
     */
    private Map<String, Object> getEnumFieldMap() {
        // LinkedHashMap keeps the options in enum declaration order, keyed by status code with the
        // enum name as the value.
        Map<String, String> statusMap = new LinkedHashMap<>(8);
        for (FileImportTaskDealStatusEnum statusEnum : FileImportTaskDealStatusEnum.values()) {
            statusMap.put(statusEnum.getStatus(), statusEnum.getName());
        }
        Map<String, String> typeMap = new LinkedHashMap<>(4);
        for (FileImportTaskTypeEnum typeEnum : FileImportTaskTypeEnum.values()) {
            typeMap.put(typeEnum.getType(), typeEnum.getName());
        }
        // The two keys are the field codes named in the method's comment; the status options sit
        // under taskStatusName, not under taskStatus.
        Map<String, Object> enumFieldMap = new LinkedHashMap<>(4);
        enumFieldMap.put("taskStatusName", statusMap);
        enumFieldMap.put("taskType", typeMap);
        return enumFieldMap;
    }

    /**
     * Each skip case returns silently, so the caller cannot tell whether the task was resumed.
     * Testing task == null first keeps the tasktype read from running on a null task.
     */
    @Override
    public void continueTask(long taskId) {
        DynamicObject task = taskEntityService.queryById(taskId);
        String taskStatus = task == null ? null : task.getString("taskstatus");
        // 已终止或未完成的导入任务才继续；已完成、失败的任务和删除任务不再执行
        if (task == null || FileImportTaskDealStatusEnum.COMPLETE.getStatus().equals(taskStatus)
                || FileImportTaskDealStatusEnum.FAIL.getStatus().equals(taskStatus)
                || !FileImportTaskTypeEnum.IMPORT.getType().equals(task.getString("tasktype"))) {
            return;
        }
        // 执行任务中尚未处理的行
        fileImportExecuteService.continueTask(taskId);
    }

    @Override
    public void migrationAllSourceFile(List<Object> cacheIds) {
        // A null or empty id list builds no id filter at all, rather than an empty in-filter.
        QFilter[] filters = cacheIds == null || cacheIds.isEmpty() ? null : new QFilter[]{new QFilter("id", "in", cacheIds)};
        for (DynamicObject cache : cacheEntityService.loadDynamicObjectArray(filters)) {
            // Records already flagged are skipped, so running this again does not copy their files
            // a second time.
            if (cache.getBoolean("ismigrated")) {
                continue;
            }
            // 源文件从临时文件缓存复制成本地文件，记录改存本地路径
            String fileUrl = cache.getString("fileurl");
            if (StringUtils.isNotEmpty(fileUrl)) {
                String fileName = cache.getString("filename");
                // The suffix runs from the last dot, e.g. "report.v2.xlsx" gives ".xlsx". A name
                // with no dot, or a null name, gives "".
                int dotIdx = fileName == null ? -1 : fileName.lastIndexOf('.');
                String suffix = dotIdx < 0 ? "" : fileName.substring(dotIdx);
                cache.set("fileurl", FileUtils.downloadFile(FileUtils.dealPath(fileUrl, null), suffix));
            }
            // The flag is set even when fileurl was empty. Each record is saved on its own, so if
            // a later record throws, the records before it are already saved.
            cache.set("ismigrated", Boolean.TRUE);
            cacheEntityService.save(cache);
        }
    }

    /**
     * The status goes through getTaskStatus, so an EXECUTING task whose rows are all handled shows
     * COMPLETE. A status code matching no enum gets an empty name.
     */
    private FileImportTaskBean toTaskBean(DynamicObject task) {
        FileImportTaskBean taskBean = new FileImportTaskBean();
        taskBean.setId(String.valueOf(task.getPkValue()));
        taskBean.setTaskNumber(task.getString("number"));
        taskBean.setConfigName(task.getString("config.name"));
        taskBean.setBusiness(task.getString("config.businessdomain.name"));
        String taskStatus = getTaskStatus(task);
        taskBean.setTaskStatus(taskStatus);
        FileImportTaskDealStatusEnum statusEnum = FileImportTaskDealStatusEnum.getByStatus(taskStatus);
        taskBean.setTaskStatusName(statusEnum == null ? "" : statusEnum.getName());
        taskBean.setTaskType(task.getString("tasktype"));
        taskBean.setHasFailData(task.getBoolean("hasfaildata"));
        taskBean.setCreatorName(task.getString("creator.name"));
        taskBean.setFailureReason(task.getString("errorlog"));
        taskBean.setSuccessNum(getSuccessNum(task));
        taskBean.setFailNum(getFailNum(task));
        return taskBean;
    }

    /**
     * 执行中的任务行数已处理完时按已完成
     */
    private String getTaskStatus(DynamicObject task) {
        String taskStatus = task.getString("taskstatus");
        // No recursion here: getTaskCompletionProgress reads the stored taskstatus and never calls
        // back into this method.
        if (FileImportTaskDealStatusEnum.EXECUTING.getStatus().equals(taskStatus) && getTaskCompletionProgress(task) >= 100) {
            return FileImportTaskDealStatusEnum.COMPLETE.getStatus();
        }
        return taskStatus;
    }

    /**
     * Only rows whose dealstatus equals SUCCESS are counted; other rows in successentryentity are
     * ignored.
     */
    private int getSuccessNum(DynamicObject task) {
        int successNum = 0;
        for (DynamicObject row : task.getDynamicObjectCollection("successentryentity")) {
            if (FileImportSubTaskDealStatusEnum.SUCCESS.getStatus().equals(row.getString("dealstatus"))) {
                successNum++;
            }
        }
        return successNum;
    }

    /**
     * Every fail row counts, whatever its fields hold.
     */
    private int getFailNum(DynamicObject task) {
        return task.getDynamicObjectCollection("failentryentity").size();
    }
}
