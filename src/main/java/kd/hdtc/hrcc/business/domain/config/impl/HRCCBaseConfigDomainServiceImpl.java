/*
 * Reads hrcc_baseconfig: the record with the given number gives its value field; a missing
 * record or value gives "".
 */
package kd.hdtc.hrcc.business.domain.config.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hdtc.hrcc.business.domain.config.IHRCCBaseConfigDomainService;
import kd.hdtc.hrdbs.business.entity.CommonEntityServiceFactory;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

/**
 * 基础配置领域服务实现
 */
public class HRCCBaseConfigDomainServiceImpl implements IHRCCBaseConfigDomainService {

    private final IBaseEntityService baseConfigEntityService = CommonEntityServiceFactory.getEntityService("hrcc_baseconfig");

    @Override
    public String queryBaseConfigValueByNumber(String number) {
        DynamicObject baseConfig = baseConfigEntityService.queryByNumber(number);
        String value = baseConfig == null ? null : baseConfig.getString("value");
        return value == null ? "" : value;
    }
}
