/*
 * File import configs (hrcc_fileimportconfig) as the upload wizard and the template need them.
 */
package kd.hdtc.hrcc.business.domain.fileimport;

import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportConfigBo;

/**
 * 导入配置领域服务
 */
public interface IFileImportConfigDomainService {

    /**
     * 按id取导入配置
     *
     * @param id 配置id
     * @return 配置，不存在时为 null
     */
    FileImportConfigBo getConfigBoById(long id);
}
