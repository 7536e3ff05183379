/*
 * Handler of the batch-add page's save (hrcc_addconfigitems): stores one config item
 * (hrcc_configitems) per row, in the page's group with the next order number there; the row's
 * relation tree in relentityinfo (a Base64 map entity number -> rows) becomes the item's
 * treeentryentity.
 */
package kd.hdtc.hrcc.business.domain.transfer.op;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.OperationHandler;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.domain.transfer.configitem.IConfigItemDomainService;
import kd.hdtc.hrcc.business.domain.transfer.entity.IConfigItemEntityService;
import kd.hdtc.hrdbs.common.util.StringUtils;

/**
 * 批量新增配置项保存操作
 */
public class AddConfigItemsSaveOpHandler extends OperationHandler {

    /**
     * Fields with the same names on the entry row and the config item, copied as they are.
     */
    private static final String[] ROW_FIELDS = {"confignumber", "keyfields", "iscontrolentity", "ishismod", "needallhis",
            "supportattach", "entrypartsuccess", "pageenterparam", "microservice"};

    @Override
    @SuppressWarnings("unchecked")
    public void execute(DynamicObject dataEntity, OperateOption option) {
        IConfigItemEntityService configItemEntityService = ServiceFactory.getService(IConfigItemEntityService.class);
        IConfigItemDomainService configItemDomainService = ServiceFactory.getService(IConfigItemDomainService.class);
        String relEntityInfo = dataEntity.getString("relentityinfo");
        // The page stores the trees as a Base64-serialized map of entity number to row maps, as
        // assembleReturnInfo builds them; an empty value means no row has a tree.
        Map<String, List<Map<String, Object>>> relEntityMap = StringUtils.isEmpty(relEntityInfo) ? new HashMap<>(0)
                : (Map<String, List<Map<String, Object>>>) SerializationUtils.deSerializeFromBase64(relEntityInfo);
        for (DynamicObject row : dataEntity.getDynamicObjectCollection("entryentity")) {
            String entityNumber = row.getString("bizentity.number");
            // 没有实体的行（如选择器中不存在的实体留下的空行）不是配置项
            if (StringUtils.isEmpty(entityNumber)) {
                continue;
            }
            // Each row always gets a newly generated item, so nothing here reuses an existing
            // config item for the same entity.
            DynamicObject item = configItemEntityService.generateEmptyDynamicObject();
            // The bizentity reference is set with the entity number, its key, and the same number
            // is used as the item number.
            item.set("bizentity", entityNumber);
            item.set("number", entityNumber);
            // The name is read back through the bizentity reference just set.
            item.set("name", item.getString("bizentity.name"));
            for (String field : ROW_FIELDS) {
                item.set(field, row.get(field));
            }
            List<Object> relConfigItemIds = new ArrayList<>(4);
            // Related items are passed on as a list of their primary keys.
            for (DynamicObject relConfigItem : row.getDynamicObjectCollection("relconfigitem")) {
                relConfigItemIds.add(relConfigItem.getDynamicObject("fbasedataid").getPkValue());
            }
            item.set("relconfigitem", relConfigItemIds);
            // All rows go to the one group chosen on the page header.
            item.set("group", dataEntity.getDynamicObject("group"));
            item.set("enable", "1");
            // Runs after group is set because the order query reads it; each item is saved before
            // the next row is handled, so later rows can see it and take the following numbers,
            // e.g. 6, 7, 8 after a maximum of 5.
            item.set("orderfield", configItemDomainService.queryNewConfigItemOrderField(item));
            DynamicObjectCollection treeEntry = item.getDynamicObjectCollection("treeentryentity");
            // A row whose entity has no entry in the map gets an empty tree.
            for (Map<String, Object> rowMap : relEntityMap.getOrDefault(entityNumber, new ArrayList<>(0))) {
                DynamicObject treeRow = treeEntry.addNew();
                for (Map.Entry<String, Object> entry : rowMap.entrySet()) {
                    // Keys that are not properties of the tree row type are skipped instead of
                    // being set.
                    if (treeRow.containsProperty(entry.getKey())) {
                        treeRow.set(entry.getKey(), entry.getValue());
                    }
                }
            }
            configItemEntityService.save(item);
        }
    }
}
