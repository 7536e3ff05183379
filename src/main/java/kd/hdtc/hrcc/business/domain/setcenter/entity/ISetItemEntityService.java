/*
 * Entity service of the business set items (hrcc_setitem).
 */
package kd.hdtc.hrcc.business.domain.setcenter.entity;

import java.util.Map;

import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

/**
 * 设置项实体服务
 */
public interface ISetItemEntityService extends IBaseEntityService {

    /**
     * 写入各设置项的过滤配置（filterconfig）并保存
     *
     * @param filterJsonMap 设置项id -> EntityOpenParam JSON
     * @return 全部保存成功返回 true
     */
    boolean updateFilterParam(Map<Long, String> filterJsonMap);
}
