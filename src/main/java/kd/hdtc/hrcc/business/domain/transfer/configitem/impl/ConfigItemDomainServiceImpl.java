/*
 * Config item rules over hrcc_configitems and bos_entityobject. The related-entity tree of an item
 * is kept in the item's own treeentryentity: the batch-add save writes it there from the page's
 * rows (as assembleReturnInfo builds them), the edit page saves its changes there.
 */
package kd.hdtc.hrcc.business.domain.transfer.configitem.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.domain.transfer.configitem.IConfigItemDomainService;
import kd.hdtc.hrcc.business.domain.transfer.entity.IConfigItemEntityService;
import kd.hdtc.hrcc.common.MsgEnum.BizModeMsgEnum;
import kd.hdtc.hrcc.common.constants.HRCCConstants;
import kd.hdtc.hrdbs.business.entity.CommonEntityServiceFactory;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;

/**
 * 配置项领域服务实现
 */
public class ConfigItemDomainServiceImpl implements IConfigItemDomainService {

    /**
     * Multi-select basedata field of related config items; it exists both on the batch-add entry
     * rows and on the item header.
     */
    private static final String REL_CONFIG_ITEM = "relconfigitem";

    /**
     * Services are fetched once when this object is created and reused by every call.
     */
    private final IConfigItemEntityService configItemEntityService = ServiceFactory.getService(IConfigItemEntityService.class);

    /**
     * Entity objects are keyed by entity number, so queryById on this service takes the number
     * itself.
     */
    private final IBaseEntityService bosEntityService = CommonEntityServiceFactory.getEntityService("bos_entityobject");

    @Override
    public DynamicObject[] getConfigItemInfoByConfigItemNumbers(Set<String> configItemNumbers) {
        // A null or empty set returns an empty array without running an "in" query with no values.
        if (configItemNumbers == null || configItemNumbers.isEmpty()) {
            return new DynamicObject[0];
        }
        return configItemEntityService.loadDynamicObjectArray(new QFilter[]{new QFilter("confignumber", "in", configItemNumbers)});
    }

    @Override
    public DynamicObjectCollection handleRelConfigItem(String entityNumber, DynamicObject dataEntity, int mode) {
        // mode 0 的值写到 entryentity 行，1 写到单据头，多选基础资料的行类型随之不同
        DynamicObject owner = mode == 0
                ? new DynamicObject(dataEntity.getDynamicObjectCollection("entryentity").getDynamicObjectType())
                : dataEntity;
        // The row type of relconfigitem differs between the entry row and the header, so it is
        // read from the chosen owner; in mode 0 the new entry-row object exists only to supply
        // this type, and any mode other than 0 uses the header.
        DynamicObjectType relRowType = owner.getDynamicObjectCollection(REL_CONFIG_ITEM).getDynamicObjectType();
        // The collection has no parent object; the caller decides where to put it.
        DynamicObjectCollection relConfigItems = new DynamicObjectCollection(relRowType, null);

        // 实体（含分录）的基础资料字段引用的实体，去掉自身
        Set<String> refEntityNumbers = new LinkedHashSet<>(16);
        // Collects the referenced entities of the main entity and, through recursion, of all its
        // entries.
        collectBaseEntityNumbers(MetadataUtils.getMainEntityType(entityNumber), refEntityNumbers);
        // Drops self-references, e.g. entity A whose fields point to A and B leaves only {B}.
        refEntityNumbers.remove(entityNumber);
        // With no other referenced entity the empty collection is returned without a query.
        if (refEntityNumbers.isEmpty()) {
            return relConfigItems;
        }
        // Referenced entities that have no config item simply find no match, so only entities that
        // are already config items end up in the result.
        DynamicObject[] configItems = configItemEntityService.loadDynamicObjectArray(
                new QFilter[]{new QFilter("bizentity.id", "in", refEntityNumbers)});
        for (DynamicObject configItem : configItems) {
            DynamicObject row = relConfigItems.addNew();
            // Each row holds the whole config item object, whose primary key the batch-add save
            // later reads.
            row.set("fbasedataid", configItem);
        }
        return relConfigItems;
    }

    /**
     * Walks the type depth-first; the linked set keeps first-found order and ignores repeats.
     */
    private void collectBaseEntityNumbers(DynamicObjectType type, Set<String> refEntityNumbers) {
        if (type == null) {
            return;
        }
        for (IDataEntityProperty prop : type.getProperties()) {
            // Single and multi-select basedata fields both add their base entity; any other
            // non-entry property is ignored.
            if (prop instanceof BasedataProp) {
                refEntityNumbers.add(((BasedataProp) prop).getBaseEntityId());
            } else if (prop instanceof MulBasedataProp) {
                refEntityNumbers.add(((MulBasedataProp) prop).getBaseEntityId());
            } else if (prop instanceof EntryProp) {
                // Entry properties recurse into their row type, so fields of entries and
                // sub-entries count too.
                collectBaseEntityNumbers(((EntryProp) prop).getItemType(), refEntityNumbers);
            }
        }
    }

    @Override
    public Object getWriteBackRelEntity(List<Map<String, Object>> relEntityRows) {
        // The linked set removes repeats while keeping first-seen order, e.g. targets A, B, A give
        // "A,B".
        Set<String> targetNames = new LinkedHashSet<>(16);
        for (Map<String, Object> row : relEntityRows) {
            Object targetEntity = row.get("targetentity");
            // Rows whose targetentity is missing or not a DynamicObject add nothing.
            if (targetEntity instanceof DynamicObject) {
                String name = ((DynamicObject) targetEntity).getString("name");
                // Falls back to the entity number when the name is empty.
                targetNames.add(StringUtils.isEmpty(name) ? ((DynamicObject) targetEntity).getString("number") : name);
            }
        }
        // No usable rows give an empty string.
        return String.join(",", targetNames);
    }

    @Override
    public Set<String> getConfigItemNumber() {
        Set<String> entityNumbers = new HashSet<>(16);
        // A null filter loads every config item, so the cost grows with the number of items.
        for (DynamicObject configItem : configItemEntityService.loadDynamicObjectArray(null)) {
            DynamicObject bizEntity = configItem.getDynamicObject("bizentity");
            if (bizEntity != null) {
                // The bizentity key is the entity number, so its string form gives the number;
                // items without bizentity are skipped.
                entityNumbers.add(String.valueOf(bizEntity.getPkValue()));
            }
        }
        return entityNumbers;
    }

    @Override
    public DynamicObject getBosEntityObjectByNumber(String entityNumber) {
        return bosEntityService.queryById(entityNumber);
    }

    @Override
    public String getRelEntityRequireMsgTip(DynamicObjectCollection treeEntry) {
        StringBuilder tip = new StringBuilder();
        for (int index = 0; index < treeEntry.size(); index++) {
            DynamicObject row = treeEntry.get(index);
            List<String> missFieldList = new ArrayList<>(4);
            // Four fields are required per row; each missing one adds its display name in this
            // order.
            if (row.getDynamicObject("sourceentity") == null) {
                missFieldList.add(ResManager.loadKDString("实体", "ConfigItemDomainServiceImpl_0", "hdtc-hrcc-business", new Object[0]));
            }
            if (StringUtils.isEmpty(row.getString("sourcerelfield"))) {
                missFieldList.add(BizModeMsgEnum.ENTITY_FIELD_TIP.get());
            }
            if (row.getDynamicObject("targetentity") == null) {
                missFieldList.add(BizModeMsgEnum.REL_ENTITY_NAME_TIP.get());
            }
            if (StringUtils.isEmpty(row.getString("targetrelfield"))) {
                missFieldList.add(BizModeMsgEnum.REL_ENTITY_FIELD_TIP.get());
            }
            if (missFieldList.isEmpty()) {
                continue;
            }
            // Line breaks go only between row messages, never before the first one.
            if (tip.length() > 0) {
                tip.append("\r\n");
            }
            // The row number is the 1-based position, e.g. index 2 missing the entity and the
            // target field gives "第3行：" then the please-fill text then both names joined by "、".
            tip.append(String.format(Locale.ROOT, ResManager.loadKDString("第%1$s行：", "ConfigItemDomainServiceImpl_1",
                    "hdtc-hrcc-business", new Object[0]), index + 1))
                    .append(BizModeMsgEnum.PLEASE_WRITE_TIP.get())
                    .append(String.join("、", missFieldList));
        }
        // Empty when every row is complete, which callers use as the pass result.
        return tip.toString();
    }

    @Override
    public List<Map<String, Object>> assembleReturnInfo(DynamicObjectCollection treeEntry) {
        List<Map<String, Object>> rowList = new ArrayList<>(treeEntry.size());
        for (int index = 0; index < treeEntry.size(); index++) {
            DynamicObject row = treeEntry.get(index);
            HashMap<String, Object> rowMap = new HashMap<>(HRCCConstants.MAP_SIZE);
            // Every property is copied, including id and pid, so the parent links of the tree
            // survive serialization and can be restored on the item's tree entry.
            for (IDataEntityProperty prop : row.getDynamicObjectType().getProperties()) {
                rowMap.put(prop.getName(), row.get(prop.getName()));
            }
            // 恢复时按 seq-1 定位行，所以 seq 取行位置
            rowMap.put("seq", index + 1);
            rowList.add(rowMap);
        }
        return rowList;
    }

    @Override
    public int getCurrentLayer(Long pid, DynamicObjectCollection treeEntry, int layer) {
        // Adds one for the current row, then one for each nonzero parent id met while walking up.
        int currentLayer = layer + 1;
        Long parentId = pid;
        // A null or zero parent id means the row is at the root, which ends the walk.
        while (parentId != null && parentId != 0L) {
            currentLayer++;
            DynamicObject parentRow = null;
            for (DynamicObject row : treeEntry) {
                if (row.getLong("id") == parentId) {
                    parentRow = row;
                    break;
                }
            }
            // A parent id not found in the entry is still counted once, then the walk stops; e.g.
            // layer 0, pid 10, row 10 with pid 5, row 5 with pid 0 gives 1, 2, 3, so 3.
            parentId = parentRow == null ? null : parentRow.getLong("pid");
        }
        return currentLayer;
    }

    @Override
    public Object queryNewConfigItemOrderField(DynamicObject dataEntity) {
        DynamicObject group = dataEntity.getDynamicObject("group");
        // Without a group no order is computed and null is returned.
        if (group == null) {
            return null;
        }
        DynamicObject[] configItems = configItemEntityService.loadDynamicObjectArray(
                new QFilter[]{new QFilter("group.id", "=", group.getPkValue())});
        int maxOrder = 0;
        for (DynamicObject configItem : configItems) {
            // 当前配置项自身不算
            if (configItem.getLong("id") != dataEntity.getLong("id")) {
                // E.g. group orders 3 and 7 where 7 is this item itself: only 3 counts, so the
                // result is 4.
                maxOrder = Math.max(maxOrder, configItem.getInt("orderfield"));
            }
        }
        // An empty group or one holding only this item gives 1.
        return maxOrder + 1;
    }

    @Override
    public void loadRelEntityEntry(DynamicObjectCollection treeEntry, long configItemId) {
        // 关联实体行保存在配置项自身的树形分录中，页面加载配置项时已带出
    }
}
