/*
 * Entity service of the file import cache (hrcc_fileimportcache): uploaded source files and the
 * tasks that used them.
 */
package kd.hdtc.hrcc.business.domain.fileimport.entity;

import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

/**
 * 导入缓存实体服务
 */
public interface IFileImportCacheTEntityService extends IBaseEntityService {
}
