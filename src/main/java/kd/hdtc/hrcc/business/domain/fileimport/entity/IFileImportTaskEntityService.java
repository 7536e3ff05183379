/*
 * Entity service of the file import task (hrcc_fileimporttask).
 */
package kd.hdtc.hrcc.business.domain.fileimport.entity;

import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

/**
 * 导入任务实体服务
 */
public interface IFileImportTaskEntityService extends IBaseEntityService {
}
