/*
 * Entity service of the config item groups (hrcc_confgroup).
 */
package kd.hdtc.hrcc.business.domain.transfer.entity;

import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

/**
 * 配置项分组实体服务
 */
public interface IConfigGroupEntityService extends IBaseEntityService {
}
