/*
 * Entity service of the business set items, bound to hrcc_setitem.
 */
package kd.hdtc.hrcc.business.domain.setcenter.entity.impl;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hdtc.hrcc.business.domain.setcenter.entity.ISetItemEntityService;
import kd.hdtc.hrdbs.business.entity.BaseEntityServiceImpl;

/**
 * 设置项实体服务实现
 */
public class SetItemEntityServiceImpl extends BaseEntityServiceImpl implements ISetItemEntityService {

    /**
     * Binds the inherited query and save methods to hrcc_setitem.
     */
    public SetItemEntityServiceImpl() {
        super("hrcc_setitem");
    }

    @Override
    public boolean updateFilterParam(Map<Long, String> filterJsonMap) {
        // Starts true and only turns false when an id no longer loads, so false means at least one
        // item was missing, not that nothing was written.
        boolean success = true;
        for (Map.Entry<Long, String> entry : filterJsonMap.entrySet()) {
            DynamicObject setItem = queryById(entry.getKey());
            // 设置项已不存在时跳过，结果记为失败
            if (setItem == null) {
                success = false;
                continue;
            }
            setItem.set("filterconfig", entry.getValue());
            // Each item is saved as soon as it is updated, so items handled before or after a
            // missing id stay saved.
            save(setItem);
        }
        return success;
    }
}
