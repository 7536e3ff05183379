/*
 * Entity service for the entity number given to the constructor; creating it touches no data.
 */
package kd.hdtc.hrcc.business.domain.common.entity.impl;

import kd.hdtc.hrcc.business.domain.common.entity.ICommonEntityService;
import kd.hdtc.hrdbs.business.entity.BaseEntityServiceImpl;

/**
 * 通用实体服务实现
 */
public class CommonServiceImpl extends BaseEntityServiceImpl implements ICommonEntityService {

    public CommonServiceImpl(String entityNumber) {
        super(entityNumber);
    }
}
