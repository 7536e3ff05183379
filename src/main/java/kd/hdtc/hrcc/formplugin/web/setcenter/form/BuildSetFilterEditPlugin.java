/*
 * Edits the data filter of one set item and sends it back as an EntityOpenParam JSON string.
 * beforeBindData fills the header from the opener's parameters and binds the filter grid to the
 * business entity. afterBindData restores a saved filter condition from "filterconfig". On save,
 * getFilterJsonStr rebuilds the parameter from the header fields and the grid's condition, then
 * returns it to the parent. The JSON it writes matches what the two bind methods read back when
 * the page reopens.
 */
package kd.hdtc.hrcc.formplugin.web.setcenter.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.service.IUserService;
import kd.hdtc.hrcc.common.model.EntityOpenParam;
import kd.hdtc.hrdbs.common.util.JsonUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.formplugin.web.AbstractHDTCFormPlugin;

/**
 * 描述： 集的数据过滤设置
 */
public class BuildSetFilterEditPlugin extends AbstractHDTCFormPlugin {

    private static final String FILTER_GRID_AP = "filtergridap";

    @Override
    public void beforeBindData(EventObject e) {

        // 塞值到改变表单内容中
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String itemName = (String) formShowParameter.getCustomParam("itemName");
        String itemNumber = (String) formShowParameter.getCustomParam("itemNumber");
        String bizEntityName = (String) formShowParameter.getCustomParam("bizEntityName");
        String bizEntityNumber = (String) formShowParameter.getCustomParam("bizEntityNumber");

        this.getModel().setValue("number",itemNumber);
        this.getModel().setValue("name",itemName);
        this.getModel().setValue("bizentity",bizEntityName);

        String filterConfig = (String) this.getView().getFormShowParameter().getCustomParam("filterconfig");
        if (!StringUtils.isBlank(filterConfig)) {
            // filterconfig has the same EntityOpenParam shape that getFilterJsonStr produces, so a
            // saved configuration restores the open type and form ids.
            EntityOpenParam entityOpenParam = JsonUtils.castType(filterConfig, EntityOpenParam.class);
            this.getModel().setValue("opentype",entityOpenParam.getOpenType());
            this.getModel().setValue("formid",entityOpenParam.getFormId());
            this.getModel().setValue("showbillformid",entityOpenParam.getShowBillFormId());
        }

        // 设置过滤控件所属实体
        FilterGrid filterGrid = this.getView().getControl(FILTER_GRID_AP);
        // The grid's entity is set before the base beforeBindData runs.
        filterGrid.setEntityNumber(bizEntityNumber);
        super.beforeBindData(e);
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 回显已配置的过滤条件
        String filterConfig = (String) this.getView().getFormShowParameter().getCustomParam("filterconfig");

        FilterCondition filterCondition = null;
        if (!StringUtils.isBlank(filterConfig)) {
            EntityOpenParam entityOpenParam = JsonUtils.castType(filterConfig, EntityOpenParam.class);
            // A configuration without filterConfigJsonStr leaves the grid with no restored
            // condition.
            if(StringUtils.isNotEmpty(entityOpenParam.getFilterConfigJsonStr())){
                filterCondition = SerializationUtils.fromJsonString(entityOpenParam.getFilterConfigJsonStr(), FilterCondition.class);
            }
        }

        if (filterCondition != null) {
            FilterGrid filterGrid = this.getView().getControl(FILTER_GRID_AP);
            filterGrid.SetValue(filterCondition);
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // The operate key is compared case-insensitively; the parent receives the JSON string as
        // its return data.
        if (StringUtils.equalsIgnoreCase("save",afterDoOperationEventArgs.getOperateKey())) {

            String filterJsonStr = getFilterJsonStr();
            this.getView().returnDataToParent(filterJsonStr);
        }
    }

    private String getFilterJsonStr() {
        String bizEntityNumber = (String) this.getView().getFormShowParameter().getCustomParam("bizEntityNumber");

        EntityOpenParam entityOpenParam = new EntityOpenParam();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        entityOpenParam.setOpenType(dataEntity.getString("opentype"));
        // The show type is always MainNewTabPage, whatever the header fields hold.
        entityOpenParam.setShowType(ShowType.MainNewTabPage.name());
        entityOpenParam.setFormId(dataEntity.getString("formid"));
        entityOpenParam.setShowBillFormId(dataEntity.getString("showbillformid"));
        entityOpenParam.setBillFormId(bizEntityNumber);
        // The filter parameter list is always empty here; the conditions travel only in
        // filterConfigJsonStr.
        entityOpenParam.setFilterParamList(new ArrayList<>());

        // 获取filterControl获取 json字符串，传到父界面
        FilterCondition filterCondition = this.getFilter();
        String filterToText = this.getFilterToText(filterCondition);
        entityOpenParam.setFilterConfigJsonStr(filterToText);

        return JsonUtils.toStr(entityOpenParam);
    }

    /**
     * 根据过滤控件状态构建过滤条件
     * @param filterGridState
     */
    private List<QFilter> buildFilter(FilterGrid.FilterGridState filterGridState) {
        String bizEntityNumber = (String) this.getView().getFormShowParameter().getCustomParam("bizEntityNumber");
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(bizEntityNumber);
        FilterBuilder filterBuilder = new FilterBuilder(mainEntityType, filterGridState.getFilterCondition(), true);
        filterBuilder.setUserService(this.getView().getService(IUserService.class));
        filterBuilder.buildFilter(false);
        filterGridState.getFilterCondition().setFilter(filterBuilder.getFilterObject().getFilter());
        return filterBuilder.getQFilters();
    }

    private FilterCondition getFilter(){
        FilterGrid filterGrid = this.getView().getControl(FILTER_GRID_AP);
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        FilterCondition condition = filterGridState.getFilterCondition();

        // buildFilter runs before the condition is returned so the condition carries the built
        // filter text when it is serialized.
        List<QFilter> qFilters = buildFilter(filterGridState);
        System.out.println(qFilters);
        return condition;
    }

    private String getFilterToText(FilterCondition filterCondition){
        // Null comes back when there is no condition; the saved filterConfigJsonStr is then null,
        // and afterBindData restores nothing.
        String filter = null;
        if (filterCondition != null) {
            filter = SerializationUtils.toJsonString(filterCondition);
        }
        return filter;
    }



}
