/*
 * Entity service of the config item groups, bound to hrcc_confgroup.
 */
package kd.hdtc.hrcc.business.domain.transfer.entity.impl;

import kd.hdtc.hrcc.business.domain.transfer.entity.IConfigGroupEntityService;
import kd.hdtc.hrdbs.business.entity.BaseEntityServiceImpl;

/**
 * 配置项分组实体服务实现
 */
public class ConfigGroupEntityServiceImpl extends BaseEntityServiceImpl implements IConfigGroupEntityService {

    public ConfigGroupEntityServiceImpl() {
        super("hrcc_confgroup");
    }
}
