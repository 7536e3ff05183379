/*
 * Fills the config-item form from the selected business entity. If a config item already exists
 * for that entity, its stored values are copied in, and system-preset items get their key fields
 * locked. Otherwise defaults come from entity metadata, and attachment support follows whether the
 * entity has attachment fields. In both cases the history and control flags and the key-field
 * combo items are refreshed from metadata.
 */
package kd.hdtc.hrcc.formplugin.web.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.common.utils.confItem.ConfItemUtils;
import kd.hdtc.hrcc.business.domain.transfer.entity.IConfigItemEntityService;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;

/**
 * 同步配置项类
 **/
public class SynConfigItemUtils {


    /**
     * Resolved once at class initialization and shared by all calls.
     */
    private static final IConfigItemEntityService CONFIG_ITEM_ENTITY_SERVICE =
            ServiceFactory.getService(IConfigItemEntityService.class);

    /**
     * Returns without changes when no business entity is selected.
     */
    public static void processValueAndStyle(IDataModel model, IFormView view) {
        DynamicObject bizEntityObj = (DynamicObject) model.getValue("bizentity");
        if (ObjectUtils.isEmpty(bizEntityObj)) {
            return;
        }
        String entityNumber = bizEntityObj.getString("number");
        //判断配置项实体是否存在
        DynamicObject existObj = CONFIG_ITEM_ENTITY_SERVICE.queryByBizEntityId(bizEntityObj.getPkValue());
        if (!ObjectUtils.isEmpty(existObj)) {
            // Only this branch resets istransfer to false and leaves supportattach's enabled state
            // untouched.
            setValueByConfigItems(existObj, model);
            setEnable(existObj, view);
        } else {
            setValueByInit(entityNumber, model);
            //动态设置是否允许传输成附件
            // 是否含有附件字段
            if (CommonPageUtils.containerAttachField(entityNumber, view)) {
                view.setEnable(Boolean.TRUE, "supportattach");
                model.setValue("supportattach", true);
            } else {
                view.setEnable(Boolean.FALSE, "supportattach");
                model.setValue("supportattach", false);
            }
        }
        boolean his = MetadataUtils.hisEntity(entityNumber);
        //设置是否历史化实体
        model.setValue("ishismod", his);
        model.setValue("iscontrolentity", MetadataUtils.checkBaseDataCtrl(entityNumber));
        // 初始化键字段下拉数据
        ComboEdit keyFieldEdit = view.getControl("keyfields");
        keyFieldEdit.setComboItems(CommonPageUtils.initComboFieldVal(entityNumber));
    }

    private static void setEnable(DynamicObject existObj, IFormView view) {
        //如果是系统预置的，则最关键的几个字段不可编写
        boolean isSysPreset = existObj.getBoolean("issyspreset");
        if (isSysPreset) {
            // Non-preset items leave field enablement as it already is.
            view.setEnable(Boolean.FALSE, "supportattach", "keyfields", "confitemgroup", "needallhis");
        }
    }

    private static void setValueByConfigItems(DynamicObject configItem, IDataModel model) {
        model.setValue("keyfields", configItem.getString("keyfields"));
        model.setValue("needallhis", configItem.getBoolean("needallhis"));
        model.setValue("confitemgroup", configItem.getDynamicObject("group"));
        model.setValue("supportattach", configItem.getBoolean("supportattach"));
        model.setValue("istransfer", false);
    }

    private static void setValueByInit(String entityNumber, IDataModel model) {
        // The key field defaults to number when ConfItemUtils.entityContainsNumber reports true
        // for the entity type, and to id otherwise. The supportattach default of true is
        // overwritten right after by processValueAndStyle from the attachment-field check.
        model.setValue("keyfields", ConfItemUtils.entityContainsNumber(MetadataUtils.getMainEntityType(entityNumber)) ? "number" : "id");
        model.setValue("needallhis", Boolean.FALSE);
        model.setValue("supportattach", true);
    }
}
