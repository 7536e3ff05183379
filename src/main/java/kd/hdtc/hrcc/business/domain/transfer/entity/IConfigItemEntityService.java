/*
 * Entity service of the transfer config items (hrcc_configitems).
 */
package kd.hdtc.hrcc.business.domain.transfer.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

/**
 * 配置项实体服务
 */
public interface IConfigItemEntityService extends IBaseEntityService {

    /**
     * 按业务实体（bos_entityobject 的 id，即实体编码）查配置项
     *
     * @param bizEntityPk 业务实体主键
     * @return 配置项，没有时为 null
     */
    DynamicObject queryByBizEntityId(Object bizEntityPk);
}
