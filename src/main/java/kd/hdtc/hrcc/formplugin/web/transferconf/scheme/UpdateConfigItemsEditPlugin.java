/*
 * Drives the config item edit form. After binding, it derives field choices and enablement from
 * the record's business entity, loads the related-entity tree entry, and offers that entry's
 * distinct field values as dropdown items. Two buttons open dialogs, the microservice picker and
 * the page enter parameter editor, and their results come back through closedCallBack, matched by
 * the action ids set when each dialog is shown. The parameter editor's JSON or isEmpty reply is
 * stored in the pageenterparam field. Operation hooks toggle the entry buttons and field locks for
 * modify and mark saves made from this page. System-preset records lose the modify button before
 * binding.
 */
package kd.hdtc.hrcc.formplugin.web.transferconf.scheme;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashSet;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.common.utils.confItem.ConfItemUtils;
import kd.hdtc.hrcc.business.domain.transfer.configitem.IConfigItemDomainService;
import kd.hdtc.hrcc.common.util.ShowParameterUtil;
import kd.hdtc.hrcc.formplugin.web.utils.CommonPageUtils;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @description 配置项编辑
 */
public class UpdateConfigItemsEditPlugin extends ConfigItemCommonEditPlugin {
    private static final String PAGE_ENTER_PARAM = "pageenterparam";
    /**
     * Obtained per plugin instance from ServiceFactory; afterBindData uses it to compute
     * relconfigitem and to fill the tree entry.
     */
    IConfigItemDomainService configItemDomainService = ServiceFactory.getService(IConfigItemDomainService.class);
    /**
     * Action id set on the microservice dialog and matched in closedCallBack.
     */
    private static final String CONFIG_CLOSE_CALL_BACK = "configCloseCallBack";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("microservice",PAGE_ENTER_PARAM);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();

        // Statuses are compared by enum name. View mode hides the entry row buttons, and the
        // modify operation shows them again.
        if (HRStringUtils.equals(status.name(),OperationStatus.VIEW.name())){
            this.getView().setVisible(Boolean.FALSE, new String[]{"newentry", "deleteentry", "insertentry"});
        }
        DynamicObject dataEntity = this.getModel().getDataEntity();

        DynamicObject bizEntity = dataEntity.getDynamicObject("bizentity");
        // Without a business entity, none of the entity-based setup, tree loading or dropdown
        // refresh runs, and the tree keeps its default collapse state.
        if (bizEntity == null) {
            return;
        }
        String entityNumber = bizEntity.getString("number");
        // relconfigitem is recomputed from the entity number and the current data entity every
        // time the form binds.
        this.getModel().setValue("relconfigitem", configItemDomainService.handleRelConfigItem(entityNumber, this.getModel().getDataEntity(true), 1));

        ComboEdit keyFieldEdit = this.getControl("keyfields");
        keyFieldEdit.setComboItems(CommonPageUtils.initComboFieldVal(entityNumber));
        // entrypartsuccess is editable only when CommonPageUtils reports entry fields on the
        // entity, and supportattach only when it reports attachment fields.
        this.getView().setEnable(CommonPageUtils.containEntryField(entityNumber), new String[]{"entrypartsuccess"});
        this.getView().setEnable(CommonPageUtils.containerAttachField(entityNumber,this.getView()), new String[]{"supportattach"});

        // 加载树形分录信息
        long id = dataEntity.getLong("id");
        // The domain service fills the tree entry collection for this record id; this must happen
        // before updateComboItem reads those rows.
        configItemDomainService.loadRelEntityEntry(this.getModel().getEntryEntity("treeentryentity"), id);

        // 下拉框更新下
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("treeentryentity");
        // Dropdowns are rebuilt from the freshly loaded rows before the grid is refreshed, so the
        // displayed cells can match their items.
        updateComboItem(entryEntity);
        // 更新分录
        this.getView().updateView("treeentryentity");

        // 页面树形控件默认展开
        TreeEntryGrid treeEntryGrid = this.getControl("treeentryentity");
        treeEntryGrid.setCollapse(false);

    }

    /**
     * Collects the distinct relkeyfields, targetrelfield and sourcerelfield values in first-seen
     * order. A row's relkeyfields string may yield several fields through ConfItemUtils.
     */
    private void updateComboItem(DynamicObjectCollection entryEntity) {
        LinkedHashSet<String> relKeyFieldsSet = new LinkedHashSet<>(16);
        LinkedHashSet<String> targetRelFieldSet = new LinkedHashSet<>(16);
        LinkedHashSet<String> sourceRelFieldSet = new LinkedHashSet<>(16);
        if (CollectionUtils.isNotEmpty(entryEntity)) {
            for (DynamicObject dyn : entryEntity) {
                relKeyFieldsSet.addAll(ConfItemUtils.getConfItemKeyFieldSet(dyn.getString("relkeyfields")));
                targetRelFieldSet.add(dyn.getString("targetrelfield"));
                sourceRelFieldSet.add(dyn.getString("sourcerelfield"));
            }
        }
        List<ComboItem> sourceRelFieldComboItemList = new ArrayList<>();
        List<ComboItem> targetRelFieldComboItemList = new ArrayList<>();
        List<ComboItem> relKeyFieldsComboItemList = new ArrayList<>();
        // All three dropdowns are replaced only when at least one key field was found. If no row
        // has key fields, source and target values are not applied either.
        if (CollectionUtils.isNotEmpty(relKeyFieldsSet)) {
            sourceRelFieldSet.forEach(sourceRelField -> sourceRelFieldComboItemList.add(new ComboItem(new LocaleString(sourceRelField), sourceRelField)));
            targetRelFieldSet.forEach(targetRelField -> targetRelFieldComboItemList.add(new ComboItem(new LocaleString(targetRelField), targetRelField)));
            relKeyFieldsSet.forEach(keyField -> relKeyFieldsComboItemList.add(new ComboItem(new LocaleString(keyField), keyField)));
            ComboEdit sourceComboEdit = this.getView().getControl("sourcerelfield");
            ComboEdit targetComboEdit = this.getView().getControl("targetrelfield");
            ComboEdit relKeyFieldComboEdit = this.getView().getControl("relkeyfields");
            sourceComboEdit.setComboItems(sourceRelFieldComboItemList);
            targetComboEdit.setComboItems(targetRelFieldComboItemList);
            relKeyFieldComboEdit.setComboItems(relKeyFieldsComboItemList);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String controlKey = control.getKey();
        if ("microservice".equals(controlKey)) {
            FormShowParameter parameter = ShowParameterUtil.simpleFormShowParameter("hrcc_microservicecfp", null);
            parameter.setCustomParam("configmicroservice", getModel().getValue("microservice"));
            parameter.setCloseCallBack(new CloseCallBack(this, CONFIG_CLOSE_CALL_BACK));
            this.getView().showForm(parameter);
        } else if (PAGE_ENTER_PARAM.equals(controlKey)){
            FormShowParameter parameter = ShowParameterUtil.simpleFormShowParameter("hrcc_pageenterparam", null);
            // Passes the current pageenterparam value as enterParams, the parameter
            // PageEnterParamPlugin reads on creation; the reply returns under the
            // pageenterparamCloseCallBack action id.
            parameter.setCustomParam("enterParams", getModel().getValue(PAGE_ENTER_PARAM));
            parameter.setCloseCallBack(new CloseCallBack(this, "pageenterparamCloseCallBack"));
            this.getView().showForm(parameter);
        }
    }



    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        if (HRStringUtils.equals(operateKey, "modify")) {
            getView().setVisible(Boolean.TRUE, new String[]{"newentry", "deleteentry", "insertentry"});
            //锁定节点图形
            this.lockTreeLayer();
            DynamicObject dataEntity = this.getModel().getDataEntity();
            DynamicObject bizDyn = dataEntity.getDynamicObject("bizentity");
            // Without a business entity, the preset field locks below are skipped, but the entry
            // buttons stay visible.
            if (bizDyn == null) {
                return;
            }
            // Preset records keep their number, group and key fields locked while being modified.
            if (dataEntity.getBoolean("issyspreset")){
                getView().setEnable(Boolean.FALSE, new String[]{"confignumber","group", "keyfields"});
            }
        } else if (HRStringUtils.equals("save", operateKey)) {
            // The save source is cast to DefaultEntityOperate so that the string variable
            // ispagesave=true travels with the operation option.
            OperateOption option = ((DefaultEntityOperate) args.getSource()).getOption();
            option.setVariableValue("ispagesave", "true");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        if (CONFIG_CLOSE_CALL_BACK.equals(actionId)) {
            Object returnData = evt.getReturnData();
            // A dialog closed without data returns null and leaves the field unchanged.
            if (returnData != null) {
                this.getModel().setValue("microservice", returnData.toString());
            }
        } else if ("pageenterparamCloseCallBack".equals(actionId)){
            Object returnData = evt.getReturnData();
            if (returnData != null){
                String data = returnData.toString();
                // The isEmpty reply clears the field; any other reply, the JSON holding params, is
                // stored as returned.
                if ("isEmpty".equals(data)){
                    this.getModel().setValue(PAGE_ENTER_PARAM,null);
                } else {
                    this.getModel().setValue(PAGE_ENTER_PARAM,returnData);
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Preset records never show the modify button; this is decided before data binding.
        if (this.getModel().getDataEntity(true).getBoolean("issyspreset")){
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_modify"});
        }
    }
}
