/*
 * Applies one shared list of filter rows to several set items at once. The "update" operation is
 * cancelled with an error when the "entryentity" rows are empty. After a successful update,
 * getFilterJson builds one EntityOpenParam JSON per selected set item, keyed by set item id, and
 * the service stores the map. Only a true result shows a success message.
 */
package kd.hdtc.hrcc.formplugin.web.setcenter.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.domain.setcenter.entity.ISetItemEntityService;
import kd.hdtc.hrcc.common.model.EntityOpenParam;
import kd.hdtc.hrcc.common.model.SetItemFilterParam;
import kd.hdtc.hrdbs.common.util.JsonUtils;
import kd.hdtc.hrdbs.formplugin.web.AbstractHDTCFormPlugin;

/**
 * 业务集的数据过滤设置的插件
 */
@Deprecated
public final class BuildSetFilterParamEditPlugin extends AbstractHDTCFormPlugin {

    private static final String UPDATE_OP = "update";
    /**
     * "setitems" is a multi-valued reference whose rows hold the selected set item in
     * "fbasedataid".
     */
    private static final String SET_ITEMS = "setitems";
    private static final ISetItemEntityService setItemEntityService =  ServiceFactory.getService(ISetItemEntityService.class);

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        if (UPDATE_OP.equals(operate.getOperateKey())) {
            DynamicObjectCollection filterCollection = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            // Zero rows means no filter at all, so the operation is stopped before it runs.
            if (filterCollection.size() < 1) {
                this.getView().showErrorNotification(ResManager.loadKDString("“分录”不能为空。","BuildSetFilterParamEditPlugin_0", "hdtc-hrdbs-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        if (UPDATE_OP.equals(afterDoOperationEventArgs.getOperateKey()) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            Map<Long, String> filterJsonMap = getFilterJson();
            // A false result shows nothing to the user.
            boolean success = setItemEntityService.updateFilterParam(filterJsonMap);
            if (success) {
                this.getView().showSuccessNotification(ResManager.loadKDString("更新成功。", "BuildSetFilterParamEditPlugin_1","hdtc-hrdbs-formplugin",new Object[0]));
            }
        }
    }

    private Map<Long,String> getFilterJson() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection filterCollection = dataEntity.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection setItemCollection = dataEntity.getDynamicObjectCollection(SET_ITEMS);
        Map<Long,String> filterJsonMap = new HashMap<>();
        List<SetItemFilterParam> setItemFilterParamList = new ArrayList<>();
        // Every entry row becomes a filter parameter, even one with blank field, type or value.
        for (DynamicObject row : filterCollection) {
            SetItemFilterParam setItemFilterParam = new SetItemFilterParam();
            setItemFilterParam.setFilterField(row.getString("filterfield"));
            setItemFilterParam.setFilterFieldType(row.getString("filterfieldtype"));
            setItemFilterParam.setFilterValue(row.getString("filtervalue"));
            setItemFilterParamList.add(setItemFilterParam);
        }

        // Every set item gets the same header values and the same filter list. Example: two filter
        // rows and three selected items give three map entries, each JSON holding both filters and
        // that item's own bizentity number.
        setItemCollection.forEach(item->{
            EntityOpenParam entityOpenParam = new EntityOpenParam();
            entityOpenParam.setOpenType(dataEntity.getString("opentype"));
            entityOpenParam.setShowType(dataEntity.getString("showtype"));
            entityOpenParam.setFormId(dataEntity.getString("formid"));
            entityOpenParam.setShowBillFormId(dataEntity.getString("showbillformid"));
            DynamicObject setItem = item.getDynamicObject("fbasedataid");

            // Rows with no referenced set item are skipped and add no entry.
            if (setItem != null){
                entityOpenParam.setBillFormId(setItem.getString("bizentity.number"));
                entityOpenParam.setFilterParamList(setItemFilterParamList);
                // Keying by id means a set item selected twice produces a single entry.
                filterJsonMap.put(setItem.getLong("id"),JsonUtils.toStr(entityOpenParam));
            }
        });
        return filterJsonMap;
    }
}
