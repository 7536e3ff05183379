/*
 * Rules of the file import tasks (hrcc_fileimporttask): progress, the task as the pages show it,
 * the task board, continuing an aborted import and moving cached source files.
 */
package kd.hdtc.hrcc.business.domain.fileimport;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportTaskBean;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportTaskData;

/**
 * 导入任务领域服务
 */
public interface IFileImportTaskDomainService {

    /**
     * 任务完成百分比，100 表示已完成
     */
    int getTaskCompletionProgress(DynamicObject task);

    /**
     * 任务信息，任务不存在时也不为 null
     */
    FileImportTaskBean getValidTaskInfoById(long taskId);

    /**
     * 任务看板的一页数据
     *
     * @param filter    过滤条件，可为 null
     * @param pageIndex 页码，从 0 开始
     * @param pageSize  每页条数
     */
    FileImportTaskData getAllValidTaskInfoList(QFilter filter, int pageIndex, int pageSize);

    /**
     * 继续执行已终止或未完成的导入任务中尚未处理的行
     */
    void continueTask(long taskId);

    /**
     * 把导入缓存里的源文件迁出临时文件缓存，未选中任何行时迁移全部未迁移的
     *
     * @param cacheIds 导入缓存（hrcc_fileimportcache）的id
     */
    void migrationAllSourceFile(List<Object> cacheIds);
}
