/*
 * Entity service of the file import task, bound to hrcc_fileimporttask.
 */
package kd.hdtc.hrcc.business.domain.fileimport.entity.impl;

import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImportTaskEntityService;
import kd.hdtc.hrdbs.business.entity.BaseEntityServiceImpl;

/**
 * 导入任务实体服务实现
 */
public class FileImportTaskEntityServiceImpl extends BaseEntityServiceImpl implements IFileImportTaskEntityService {

    public FileImportTaskEntityServiceImpl() {
        super("hrcc_fileimporttask");
    }
}
