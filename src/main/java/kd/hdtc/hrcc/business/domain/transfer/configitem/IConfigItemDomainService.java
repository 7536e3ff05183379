/*
 * Rules of the transfer config items (hrcc_configitems): duplicate checks, related config items,
 * the related-entity tree of an item and its rows as the add page keeps them.
 */
package kd.hdtc.hrcc.business.domain.transfer.configitem;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 配置项领域服务
 */
public interface IConfigItemDomainService {

    /**
     * 按配置编码（confignumber）查配置项，没有时为空数组
     */
    DynamicObject[] getConfigItemInfoByConfigItemNumbers(Set<String> configItemNumbers);

    /**
     * 实体的基础资料字段引用到的、已有配置项的实体，作为 relconfigitem 的值
     *
     * @param entityNumber 实体编码
     * @param dataEntity   页面数据
     * @param mode         0 批量新增页的分录行，1 配置项单据头
     */
    DynamicObjectCollection handleRelConfigItem(String entityNumber, DynamicObject dataEntity, int mode);

    /**
     * 关联实体行回写到 relentity 的值：目标实体名称，去重后逗号连接
     */
    Object getWriteBackRelEntity(List<Map<String, Object>> relEntityRows);

    /**
     * 已有配置项的实体编码（可修改的集合）
     */
    Set<String> getConfigItemNumber();

    DynamicObject getBosEntityObjectByNumber(String entityNumber);

    /**
     * 关联实体树的必填校验，全部填写时返回空串
     */
    String getRelEntityRequireMsgTip(DynamicObjectCollection treeEntry);

    /**
     * 关联实体树的每行转成 字段名 -> 值 的 Map（可序列化）
     */
    List<Map<String, Object>> assembleReturnInfo(DynamicObjectCollection treeEntry);

    /**
     * 当前行（上级为 pid）的层级：layer 加上当前行及其祖先行数
     */
    int getCurrentLayer(Long pid, DynamicObjectCollection treeEntry, int layer);

    /**
     * 切换分组后的排序号：分组内最大排序号加一
     */
    Object queryNewConfigItemOrderField(DynamicObject dataEntity);

    /**
     * 用配置项保存的关联实体行填充树形分录
     */
    void loadRelEntityEntry(DynamicObjectCollection treeEntry, long configItemId);
}
