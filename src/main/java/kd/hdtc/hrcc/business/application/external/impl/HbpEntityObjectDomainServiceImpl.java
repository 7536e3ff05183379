/*
 * An entity belongs to the HR cloud when its bos_entityobject record names an application
 * (bizappid, the app number) that starts with "hr"; an unknown entity does not.
 */
package kd.hdtc.hrcc.business.application.external.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hdtc.hrcc.business.application.external.IHbpEntityObjectDomainService;
import kd.hdtc.hrdbs.business.entity.CommonEntityServiceFactory;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;
import kd.hdtc.hrdbs.common.util.StringUtils;

/**
 * 实体对象领域服务实现
 */
public class HbpEntityObjectDomainServiceImpl implements IHbpEntityObjectDomainService {

    private static final String HR_APP_PREFIX = "hr";

    private final IBaseEntityService bosEntityService = CommonEntityServiceFactory.getEntityService("bos_entityobject");

    @Override
    public boolean isHrEntityObject(String entityId) {
        if (StringUtils.isEmpty(entityId)) {
            return false;
        }
        DynamicObject entityObject = bosEntityService.queryById(entityId);
        if (entityObject == null) {
            return false;
        }
        String bizAppId = entityObject.getString("bizappid");
        return bizAppId != null && bizAppId.startsWith(HR_APP_PREFIX);
    }
}
