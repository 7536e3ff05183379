/*
 * Entity service bound to any entity number the caller names.
 */
package kd.hdtc.hrcc.business.domain.common.entity;

import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

/**
 * 通用实体服务
 */
public interface ICommonEntityService extends IBaseEntityService {
}
