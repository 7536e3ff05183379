/*
 * Entity service of the transfer config items, bound to hrcc_configitems.
 */
package kd.hdtc.hrcc.business.domain.transfer.entity.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.domain.transfer.entity.IConfigItemEntityService;
import kd.hdtc.hrdbs.business.entity.BaseEntityServiceImpl;

/**
 * 配置项实体服务实现
 */
public class ConfigItemEntityServiceImpl extends BaseEntityServiceImpl implements IConfigItemEntityService {

    /**
     * Binds the inherited query and save methods to hrcc_configitems.
     */
    public ConfigItemEntityServiceImpl() {
        super("hrcc_configitems");
    }

    @Override
    public DynamicObject queryByBizEntityId(Object bizEntityPk) {
        // A null key returns null without querying.
        if (bizEntityPk == null) {
            return null;
        }
        DynamicObject[] configItems = loadDynamicObjectArray(new QFilter[]{new QFilter("bizentity.id", "=", bizEntityPk)});
        // If several items share one bizentity, only whichever the load returns first is given
        // back.
        return configItems.length == 0 ? null : configItems[0];
    }
}
