/*
 * Entity service of the file import cache, bound to hrcc_fileimportcache.
 */
package kd.hdtc.hrcc.business.domain.fileimport.entity.impl;

import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImportCacheTEntityService;
import kd.hdtc.hrdbs.business.entity.BaseEntityServiceImpl;

/**
 * 导入缓存实体服务实现
 */
public class FileImportCacheTEntityServiceImpl extends BaseEntityServiceImpl implements IFileImportCacheTEntityService {

    public FileImportCacheTEntityServiceImpl() {
        super("hrcc_fileimportcache");
    }
}
