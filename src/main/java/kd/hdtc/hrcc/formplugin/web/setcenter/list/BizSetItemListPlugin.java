/*
 * Drives the configuration-item list. When the page is created it strips the new, edit and delete
 * buttons, and for each row it hides the model extension and business setting links according to
 * that row's configtype. It turns those two operations into pages opened in new main tabs. Both
 * operations reload the selected item through the shared static setItemEntityService and check
 * that the reference the target page needs is filled. The caption is built from the first eight
 * characters of the item name.
 */
package kd.hdtc.hrcc.formplugin.web.setcenter.list;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.domain.setcenter.entity.ISetItemEntityService;
import kd.hdtc.hrdbs.common.util.JsonUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * description: 业务配置项列表界面插件
 *
 */
public final class BizSetItemListPlugin extends HRDataBaseList {

    /**
     * Shared by every instance; only the model extension path writes to it, recording the
     * business-object id set sent to the management page.
     */
    private static final Log LOG = LogFactory.getLog(BizSetItemListPlugin.class);

    /**
     * service
     */
    private static final ISetItemEntityService setItemEntityService = ServiceFactory.getService(ISetItemEntityService.class);
    /**
     * 工具栏平铺面板
     */
    public static final String FLEXPANEL_TREEBTN = "flexpanel_treebtn";
    /**
     * 新增
     */
    private static final String BTNNEW = "btnnew";
    /**
     * 修改
     */
    private static final String BTNEDIT = "btnedit";
    /**
     * 删除
     */
    private static final String BTNDEL = "btndel";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // In some layouts the buttons sit inside the flexpanel_treebtn container, where they are
        // removed outright. When that container is absent, the same keys are only hidden, so
        // either way the list offers no create, edit or delete buttons.
        Container toolBar = getView().getControl(FLEXPANEL_TREEBTN);
        if (null != toolBar){
            toolBar.deleteControls(new String[]{BTNNEW, BTNEDIT, BTNDEL});
        }else {
            getView().setVisible(Boolean.FALSE, new String[]{BTNNEW, BTNEDIT, BTNDEL});
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only model_ext and set are intercepted; every other operation key reaches the base class
        // unchanged. Both branches read the first selected row, so a row must be selected, since
        // get(0) on an empty collection throws. The primary key must also be a Long, because the
        // cast to long unboxes it.
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        ListSelectedRowCollection listSelectedData = args.getListSelectedData();
        if ("model_ext".equals(operateKey)){
            ListSelectedRow listSelectedRow = listSelectedData.get(0);
            long primaryKeyValue = (long)listSelectedRow.getPrimaryKeyValue();
            showBizExtendForm(primaryKeyValue);
        }else if ("set".equals(operateKey)){
            ListSelectedRow listSelectedRow = listSelectedData.get(0);
            long primaryKeyValue = (long)listSelectedRow.getPrimaryKeyValue();
            showBizSetForm(primaryKeyValue);
        }

    }

    public void packageData(PackageDataEvent event) {
        Object source = event.getSource();
        DynamicObject rowData = event.getRowData();
        // Only operation-column cells are changed; other columns keep their formatted values. For
        // example, a row with configtype 4 loses its model_ext link but keeps set, a row with 3
        // loses set but keeps model_ext, and a row with 2 shows both.
        if(source instanceof ListOperationColumnDesc){
            String configType = rowData.getString("configtype");
            List<OperationColItem> itemList = (List<OperationColItem>) event.getFormatValue();
            for (OperationColItem item : itemList) {
                if("model_ext".equals(item.getOperationKey()) && (configType.equals("1") || configType.equals("4"))){
                    // 配置类型为“1”或“4”时隐藏模型扩展
                    item.setVisible(false);
                }
                if("set".equals(item.getOperationKey()) && configType.equals("3")){
                    // 配置类型为“3”时隐藏业务配置
                    item.setVisible(false);
                }
            }
        }
    }

    /**
     * 业务配置
     */
    private void showBizSetForm(long primaryKeyValue) {
        DynamicObject setItemDy = setItemEntityService.queryById(primaryKeyValue);
        //校验主实体对象属性是否为空
        DynamicObject bizEntity = setItemDy.getDynamicObject("bizentity");
        // The scene setting page needs bizentity, so an item without it gets an error notification
        // and nothing opens.
        if (bizEntity==null){
            getView().showErrorNotification(ResManager.loadKDString("该配置项的”主实体对象“属性未配置，无法进行业务配置，请在【HR交付工具云】-【HR配置中心】-【业务配置中心】-【业务配置项】检查此配置项。",
                    "SetItemListPlugin_4", "hdtc-hrdbs-formplugin", new Object[0]));
            return;
        }
        FormShowParameter formShowParameter = getFormShowParameter(primaryKeyValue);
        //动态标题名称：业务配置-配置项名称 然后只取前8个字
        String itemName= setItemDy.getString("name");
        // Titles are capped at eight characters, so an item named ABCDEFGHIJ gives ABCDEFGH, while
        // a name of eight or fewer characters is used whole.
        itemName= itemName.length()>8?itemName.substring(0,8):itemName;
        formShowParameter.setCaption(String.format(Locale.ROOT,
                ResManager.loadKDString("业务配置-%1$s", "SetItemListPlugin_2", "hdtc-hrdbs-formplugin", new Object[0]),itemName));
        formShowParameter.setCustomParam("parentPageId", this.getView().getPageId());
        getView().showForm(formShowParameter);
    }

    /**
     * Builds the base parameter for the business-scene setting page: a new main tab carrying the
     * item's primary key as setItemId. The caller sets the caption.
     */
    private FormShowParameter getFormShowParameter(Long primaryKeyValue) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("hrcc_bizsceneset");
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCustomParam("setItemId",primaryKeyValue);
        return formShowParameter;
    }

    /**
     * 模型扩展
     */
    private void showBizExtendForm(long primaryKeyValue) {
        DynamicObject setItemDy = setItemEntityService.queryById(primaryKeyValue);
        DynamicObject bizObj = setItemDy.getDynamicObject("bizobj");
        DynamicObject logicEntity = setItemDy.getDynamicObject("logicentity");
        String configType = setItemDy.getString("configtype");
        // Each config type requires its own reference: type 2 needs logicentity and type 3 needs
        // bizobj, and a missing one gives a tip notification and an early return. Any other type
        // skips both checks and reaches the logic-entity branch below.
        if ("2".equals(configType) && logicEntity==null){
            getView().showTipNotification(ResManager.loadKDString("该配置项的对应的“逻辑实体”属性未配置，无法进行模型扩展，请检查。",
                    "SetItemListPlugin_0", "hdtc-hrdbs-formplugin", new Object[0]));
            return;
        }
        if ("3".equals(configType) && bizObj==null){
            getView().showTipNotification(ResManager.loadKDString("该配置项的对应的“业务对象”属性未配置，无法进行模型扩展，请检查。",
                    "SetItemListPlugin_1", "hdtc-hrdbs-formplugin", new Object[0]));
            return;
        }
        String itemName= setItemDy.getString("name");
        itemName= itemName.length()>8?itemName.substring(0,8):itemName;
        // Type 3 opens the business-object management page restricted to this item's single
        // business object, passed as a one-element set under includeBizObjIdList.
        if ("3".equals(configType)){
            FormShowParameter formShowParameter = new FormShowParameter();
            String formId = "hrbm_bmmanagement";
            formShowParameter.setFormId(formId);
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formShowParameter.setCaption(String.format(Locale.ROOT,
                    ResManager.loadKDString("模型扩展-%1$s", "SetItemListPlugin_3", "hdtc-hrdbs-formplugin", new Object[0]),itemName));
            Set<Long> bizObjIdList = Collections.singleton(bizObj.getLong("id"));
            formShowParameter.setCustomParam("includeBizObjIdList",bizObjIdList);
            LOG.info("open logicentity page param:{},value:{}", "includeBizObjIdList", JsonUtils.toStr(bizObjIdList));
            getView().showForm(formShowParameter);
        }else{
            // All other types open the logic entity as a bill in view status. Its id is given both
            // as the bill's primary key and as the pkid custom parameter, together with the other
            // flags the display page reads.
            String formId = "hrbm_logicentity_display";
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setFormId(formId);
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            billShowParameter.setCaption(String.format(Locale.ROOT,
                    ResManager.loadKDString("模型扩展-%1$s", "SetItemListPlugin_3", "hdtc-hrdbs-formplugin", new Object[0]),itemName));
            billShowParameter.setPkId(logicEntity.getLong("id"));
            billShowParameter.setCustomParam("opentype", "bdmode");//标志模型扩展入口打开
            billShowParameter.setCustomParam("DefaultLayout", true);
            billShowParameter.setCustomParam("fomtype", "bizList");
            billShowParameter.setCustomParam("logicentity_extCaseKey", "1874878591267864576");
            billShowParameter.setCustomParam("pkid", logicEntity.getLong("id"));
            billShowParameter.setStatus(OperationStatus.VIEW);
            getView().showForm(billShowParameter);
        }
    }
}
