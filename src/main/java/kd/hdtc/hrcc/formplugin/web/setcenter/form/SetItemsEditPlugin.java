/*
 * Backs the edit form of a configuration item, keeping its fields consistent with the chosen
 * business entity. A change of that entity either resets the dependent fields at once (first
 * choice) or asks for confirmation, then either re-derives number, name, config type, transfer
 * flag and key-field options from the entity's metadata or restores the old entity. The filter
 * button opens a modal builder that is seeded with the item, its entity and the current filter,
 * and a close callback writes the serialized filter back. The page cache and the callback ids
 * "bizentity" and "setItemBuildFilterCloseCallBack:<user id>" tie each prompt or dialog to its
 * handler.
 */
package kd.hdtc.hrcc.formplugin.web.setcenter.form;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hdtc.hrcc.business.application.external.IHbpEntityObjectDomainService;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.domain.transfer.entity.IConfigGroupEntityService;
import kd.hdtc.hrcc.common.constants.ConfItemConstants;
import kd.hdtc.hrcc.formplugin.web.utils.CommonPageUtils;
import kd.hdtc.hrcc.formplugin.web.utils.SynConfigItemUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.formplugin.web.HDTCDataBaseEdit;

public final class SetItemsEditPlugin extends HDTCDataBaseEdit {
    /**
     * Both services are looked up once when the class loads and are shared by every instance of
     * the plugin.
     */
    private static final IHbpEntityObjectDomainService hbpEntityObjectDomainService = ServiceFactory.getService(IHbpEntityObjectDomainService.class);
    private static final IConfigGroupEntityService configGroupEntityService = ServiceFactory.getService(IConfigGroupEntityService.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, click() would never receive the filter button's events.
        this.addClickListeners("filterconfig");
    }

    /**
     * 给视图赋值后触发
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        SynConfigItemUtils.processValueAndStyle(this.getModel(), this.getView());
        // Styling may write field values, so the changed flag is reset afterwards; a freshly
        // loaded record is then not reported as modified.
        this.getView().getModel().setDataChanged(false);
    }

    /**
     * 值改变触发
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();

        if (StringUtils.equals(propertyName, "bizentity")) {
            changeBizEntity(e);
        } else if (StringUtils.equals(propertyName, "istransfer")) {
            // Only the first change-set entry is read; switching the flag off does nothing, while
            // switching it on re-checks the group lock and reapplies styles.
            boolean isTransfer = (boolean) e.getChangeSet()[0].getNewValue();
            if (!isTransfer) {
                return;
            }
            this.handleBosEntity();
            SynConfigItemUtils.processValueAndStyle(this.getModel(), this.getView());
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("filterconfig".equals(key)) {
            showBizSetForm();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // This must equal the id built in getFormShowParameter; both append the current user id,
        // so only this user's builder dialog matches.
        String actionId = "setItemBuildFilterCloseCallBack:" + RequestContext.get().getCurrUserId();
        if (actionId.equals(closedCallBackEvent.getActionId())) {
            String returnData = (String) closedCallBackEvent.getReturnData();
            // 将构建条件序列化信息，设置到表单中
            if (StringUtils.isNotEmpty(returnData)) {
                this.getModel().setValue("filterconfig", returnData);
            }
        }
    }

    private void showBizSetForm() {
        DynamicObject bizEntity = this.getModel().getDataEntity().getDynamicObject("bizentity");
        // The builder needs an entity to list fields from, so without one only an error is shown.
        if (bizEntity == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("主实体对象不能为空，请先配置主实体对象", "ConfItemsEditPlugin_1", "hdtc-hrcc-formplugin", new Object[0]));
        } else {
            FormShowParameter formShowParameter = this.getFormShowParameter(bizEntity);
            this.getView().showForm(formShowParameter);
        }
    }

    private FormShowParameter getFormShowParameter(DynamicObject bizEntity) {
        String itemName = this.getModel().getDataEntity().getString("name");
        String itemNumber = this.getModel().getDataEntity().getString("number");
        String filterConfig = this.getModel().getDataEntity().getString("filterconfig");
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("hrcc_buildsetfilter");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("itemName", itemName);
        formShowParameter.setCustomParam("itemNumber", itemNumber);
        formShowParameter.setCustomParam("bizEntityName", bizEntity.getString("name"));
        formShowParameter.setCustomParam("bizEntityNumber", bizEntity.getString("number"));
        // 回显配置模型
        formShowParameter.setCustomParam("filterconfig", filterConfig);
        // The close callback id must stay in step with the check in closedCallBack.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "setItemBuildFilterCloseCallBack:" + RequestContext.get().getCurrUserId()));
        return formShowParameter;
    }

    private void changeBizEntity(PropertyChangedArgs changedArgs) {
        DynamicObject oldValue = (DynamicObject) changedArgs.getChangeSet()[0].getOldValue();
        // A null old value means this is the first choice of entity, so nothing filled in is lost
        // and no confirmation is asked.
        if (oldValue == null) {
            this.clearOldConfigInfo();
            this.initFieldVal();
        } else {
            String oldBizEntityId = oldValue.getString("id");
            // The old entity id is kept in the page cache so that a cancel can put it back.
            this.getView().getPageCache().put("bizentity", oldBizEntityId);
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("bizentity", this);
            this.getView().showConfirm(ResManager.loadKDString("切换实体会清空已填写信息，确定要切换吗？", "ConfItemsEditPlugin_2", "hdtc-hrcc-formplugin", new Object[0]), MessageBoxOptions.OKCancel, confirmCallBackListener);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        if ("bizentity".equals(callBackId)) {
            // Any answer other than Yes, including Cancel, restores the previous entity.
            if (MessageBoxResult.Yes == event.getResult()) {
                this.clearOldConfigInfo();
                this.initFieldVal();
            } else {
                this.configItemCancelChange();
            }
        }
    }

    private void initFieldVal() {
        if (this.getModel().getDataEntity() == null) {
            return;
        }
        DynamicObject bizEntityObj = (DynamicObject) this.getModel().getValue("bizentity");
        // With no entity, the transfer flag cannot apply, so it is disabled.
        if (ObjectUtils.isEmpty(bizEntityObj)) {
            this.getView().setEnable(false, new String[]{"istransfer"});
        } else {
            String entityNumber = bizEntityObj.getString("number");
            this.getModel().setValue("number", entityNumber);
            this.getModel().setValue("name", bizEntityObj.getString("name"));
            MainEntityType emf = MetadataServiceHelper.getDataEntityType(entityNumber);
            // Metadata that is not base data, for example a document entity, takes the view
            // branch: transfer is forced off and locked, and config type becomes VIEW.
            if (!(emf instanceof BasedataEntityType)) {
                this.getView().setEnable(false, new String[]{"istransfer"});
                this.getModel().setValue("istransfer", false);
                // 非基础资料实体按视图处理
                this.clearOldConfigInfo();
                // This is set after clearOldConfigInfo on purpose, because that method nulls
                // configtype.
                this.getModel().setValue("configtype", ConfItemConstants.ConfigTypeEnum.VIEW.getValue());
            } else {
                this.getModel().setValue("configtype", ConfItemConstants.ConfigTypeEnum.BASIC_CONFIG.getValue());
                this.getView().setEnable(true, new String[]{"istransfer"});
                this.handleBosEntity();

                ComboEdit keyFieldEdit = this.getControl("keyfields");
                // Key-field options are rebuilt from the new entity's fields, so choices from the
                // old entity disappear.
                keyFieldEdit.setComboItems(CommonPageUtils.initComboFieldVal(entityNumber));
                SynConfigItemUtils.processValueAndStyle(this.getModel(), this.getView());
            }
        }
    }

    private void configItemCancelChange() {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // The restore runs between beginInit and endInit, so it counts as initialization rather
        // than a user edit. This keeps changeBizEntity from running again and showing another
        // prompt.
        model.beginInit();
        String oldBizEntityId = this.getPageCache().get("bizentity");
        // The field is set from the cached id string.
        this.getModel().setValue("bizentity", oldBizEntityId);
        this.getView().updateView("bizentity");
        model.endInit();
    }

    private void handleBosEntity() {
        DynamicObject bizEntity = this.getModel().getDataEntity(false).getDynamicObject("bizentity");
        if (bizEntity == null) {
            return;
        }
        // 非人力云实体固定归入BOS配置项组且不可编辑
        boolean isHrEntity = hbpEntityObjectDomainService.isHrEntityObject(bizEntity.getString("id"));
        // Entities outside the HR set always get the "hrcc_bos_item" group and a locked field. For
        // HR entities the field is only re-enabled and keeps whatever group it holds.
        if (!isHrEntity) {
            DynamicObject configGroup = configGroupEntityService.queryByNumber("hrcc_bos_item");
            this.getModel().setValue("confitemgroup", configGroup);
            this.getView().setEnable(false, new String[]{"confitemgroup"});
        } else {
            this.getView().setEnable(true, new String[]{"confitemgroup"});
        }
    }


    private void clearOldConfigInfo() {
        // Resets config type, transfer flag, group and filter; callers run this before deriving
        // new values.
        this.getModel().setValue("configtype", null);
        this.getModel().setValue("istransfer", false);
        this.getModel().setValue("confitemgroup", null);
        this.getModel().setValue("filterconfig", "");
    }
}
