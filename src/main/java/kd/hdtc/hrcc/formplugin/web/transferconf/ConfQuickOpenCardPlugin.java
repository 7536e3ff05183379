/*
 * Shows a panel of image cards, each opening a configuration page in the HR configuration app.
 * afterCreateNewData adjusts one label for the external-product environment. It also uses the
 * isAppHome parameter to decide whether the business configuration cards or the parameter cards
 * are visible. registerListener attaches this plugin as click listener to every card image present
 * in the layout, and click maps the clicked control's key to the page to open through
 * CommonPageUtils.
 */
package kd.hdtc.hrcc.formplugin.web.transferconf;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.portal.pluginnew.GridCardPlugin;
import kd.hdtc.hrcc.formplugin.web.utils.CommonPageUtils;
import kd.hdtc.hrdbs.common.util.ExternalProductAppPageUtils;
import kd.hdtc.hrdbs.common.util.ExternalProductTypeUtils;
import kd.hdtc.hrdbs.common.util.ObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * description: 配置项卡片新开插件
 */
public class ConfQuickOpenCardPlugin extends GridCardPlugin {
    /** 全局配置中心 */
    private static final String BASIC_CONFIG_CENTER = "basicconfigcenter";
    /** 数据包 */
    private static final String TRANSFER_PACKAGE_MANAGE = "transterpackagemanage";
    /** 转换要素配置 */
    private static final String CONF_ITEMS_PARAMETER_CONF_FLEX = "transfercomparamconfflex";
    /** 业务配置 - 配置项 */
    private static final String BIZ_CONFIG_ITEM_FLEX = "bizconfigitemflex";
    /** 业务配置 - 配置项 */
    private static final String BIZ_CONFIG_ITEM = "bizconfigitem";
    /** 业务配置 - 配置引导 */
    private static final String BIZ_CONFIG_GUIDE_FLEX = "bizconfigguideflex";
    /** 业务配置 - 配置引导 */
    private static final String BIZ_CONFIG_GUIDE = "bizconfigguide";
    /** 数据包编排设置 */
    private static final String BATCH_PKG_SCHEMA_FLEX = "batchpkgschemaflex";
    /** 数据包编排设置 */
    private static final String BATCH_PKG_SCHEMA = "batchpkgschema";
    /** 配置项参数配置 */
    private static final String CONF_ITEM_PARAMETER_CONF = "transfercomparamconf";
    /** cardname2：云星空环境下替换其文本的卡片标签 */
    private static final String CARD_NAME2 = "cardname2";
    /** 入参标志：控制业务配置相关卡片的显示 */
    private static final String PARAM_ISAPPHOME = "isAppHome";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        if (ExternalProductTypeUtils.isXKEnvironment()){
            //云星空环境下替换卡片标签文本
            Label cardName2 = this.getView().getControl(CARD_NAME2);
            // The label may be absent from a layout, so its text is set only when the control
            // exists.
            if (cardName2!=null){
                cardName2.setText(CrossEvnTransEnum.LABEL_TRANS_OBJECT.getValue());
            }
        }
        Object isAppHome = this.getView().getFormShowParameter().getCustomParam(PARAM_ISAPPHOME);
        // The cards show only for a non-empty value whose text Boolean.parseBoolean accepts. For
        // example, true or TRUE gives true, while yes, false or a missing parameter gives false.
        boolean show=  (!ObjectUtils.isEmpty(isAppHome) && Boolean.parseBoolean(isAppHome.toString()));
        this.getView().setVisible(show,BIZ_CONFIG_ITEM_FLEX,BIZ_CONFIG_GUIDE_FLEX,BATCH_PKG_SCHEMA_FLEX);
        // When the business cards are shown, jumpnosync1 and the parameter card keep the
        // visibility the layout gives them.
        if(!show){
            //不显示业务配置卡片时，显示转换要素配置
            this.getView().setVisible(Boolean.TRUE,new String[]{"jumpnosync1",CONF_ITEMS_PARAMETER_CONF_FLEX});
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each image is optional; registering only non-null controls lets layouts that omit a card
        // still load, and every registered click is routed to click below.
        Image transConfigSchemeImage = this.getControl("transconfigscheme");
        if (transConfigSchemeImage != null) {
            transConfigSchemeImage.addClickListener(this);
        }
        Image basicConfigCenter = this.getControl(BASIC_CONFIG_CENTER);
        if (basicConfigCenter != null) {
            basicConfigCenter.addClickListener(this);
        }
        Image transferPackageManage = this.getControl(TRANSFER_PACKAGE_MANAGE);
        if (transferPackageManage != null) {
            transferPackageManage.addClickListener(this);
        }
        Image configItem = this.getControl(BIZ_CONFIG_ITEM);
        if (configItem != null) {
            configItem.addClickListener(this);
        }
        Image configGuide = this.getControl(BIZ_CONFIG_GUIDE);
        if (configGuide != null) {
            configGuide.addClickListener(this);
        }
        Image batchPkgSchema = this.getControl(BATCH_PKG_SCHEMA);
        if (batchPkgSchema != null) {
            batchPkgSchema.addClickListener(this);
        }
        Image confItemsParamConf = this.getControl(CONF_ITEM_PARAMETER_CONF);
        if (confItemsParamConf != null) {
            confItemsParamConf.addClickListener(this);
        }
    }



    @Override
    public void click(EventObject e) {
        super.click(e);
        // A source that is not a Control leaves opKey empty, so no branch matches and nothing
        // opens.
        String opKey = "";
        Object source = e.getSource();
        if (source instanceof Control){
            opKey = ((Control) source).getKey();
        }
        if (HRStringUtils.equals(opKey,"transconfigscheme")) {
            // Pages of this app are opened with showFormInHrccApp and a fixed entity, inside
            // either a template tree list or a plain list, with the card key passed along.
            CommonPageUtils.showFormInHrccApp(this.getView(), "bos_templatetreelist", "hrcc_configitems",opKey);
        }else if (HRStringUtils.equals(opKey,BASIC_CONFIG_CENTER)){
            // Pages that differ per external product are resolved at call time through
            // ExternalProductAppPageUtils and opened with the ricc variant.
            CommonPageUtils.showRiccFormInHrccApp(this.getView(), ExternalProductAppPageUtils.getTemplateTreeListPage(), ExternalProductAppPageUtils.getConfItemPage(),opKey);
        }else if (HRStringUtils.equals(opKey,TRANSFER_PACKAGE_MANAGE)){
            CommonPageUtils.showRiccFormInHrccApp(this.getView(), "bos_list", ExternalProductAppPageUtils.getDataPacketPage(),opKey);
        }else if (HRStringUtils.equals(opKey,BIZ_CONFIG_ITEM)){
            CommonPageUtils.showFormInHrccApp(this.getView(), "bos_templatetreelist", "hrcc_setitem",opKey);
        }else if (HRStringUtils.equals(opKey,BIZ_CONFIG_GUIDE)){
            CommonPageUtils.showFormInHrccApp(this.getView(), "bos_templatetreelist", "hrcc_bizsetitem",opKey);
        }else if (HRStringUtils.equals(opKey,BATCH_PKG_SCHEMA)){
            CommonPageUtils.showFormInHrccApp(this.getView(), "bos_list", ExternalProductAppPageUtils.getPackSchemePage(),opKey);
        }else if (HRStringUtils.equals(opKey,CONF_ITEM_PARAMETER_CONF)){
            // The parameter configuration card goes through its own helper, which takes an extra
            // trailing argument.
            CommonPageUtils.showFormTransferBaseConfig(this.getView(), "bos_list", "hrcc_baseconfig",opKey,"0");
        }

    }

}
