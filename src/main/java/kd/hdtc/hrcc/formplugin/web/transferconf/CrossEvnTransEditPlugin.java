/*
 * Backs the cross-environment transfer page: it localises captions, button texts and HTML hint
 * blocks, embeds two card forms, and shows or hides panels according to two radio-group values.
 * Before binding, it rewrites titles and button text only in the XK environment, then fills the
 * HTML controls with one of two text sets chosen by the same environment check. After binding, it
 * embeds the cards, runs changeShowAp, and warns when no initial configuration record exists.
 * changeShowAp runs again on every property change. Clicks route by key (exact or prefix) to other
 * pages or to a help URL.
 */
package kd.hdtc.hrcc.formplugin.web.transferconf;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.field.TextEdit;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.domain.common.entity.ICommonEntityService;
import kd.hdtc.hrcc.business.domain.common.entity.impl.CommonServiceImpl;
import kd.hdtc.hrcc.business.domain.config.IHRCCBaseConfigDomainService;
import kd.hdtc.hrcc.formplugin.web.utils.CommonPageUtils;
import kd.hdtc.hrdbs.common.util.ExternalProductAppPageUtils;
import kd.hdtc.hrdbs.common.util.ExternalProductTypeUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.formplugin.web.HDTCDataBaseEdit;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @desc: 跨环境转移编辑页面插件
 */
public class CrossEvnTransEditPlugin extends HDTCDataBaseEdit {
    /**
     * 常量字段定义
     */
    private static final String INSTRUCTION = "instruction";
    /**
     * Fallback help pages that openInstructionUrl opens when the base-config lookup for the
     * offline or online instruction returns an empty value.
     */
    private static final String OFF_LINE_INSTRUCTION = "https://help.example/article/offline-transfer";
    private static final String ON_LINE_INSTRUCTION = "https://help.example/article/online-transfer";
    /**
     * "0" in RADIO_GROUP leads to the offline panels and help, and any other value to the online
     * ones. ENV_RADIO_GROUP picks "config" panels for "0" and "target" panels for "1".
     */
    private static final String RADIO_GROUP = "radiogroup";
    private static final String ENV_RADIO_GROUP = "envradiogroup";
    /**
     * Panel keys toggled by changeShowAp. The out* pair serves mode "0" and the online* pair mode
     * "1". The *config panels serve env "0" and the *target panels env "1".
     */
    private static final String OUT_CONFIG_AP = "outconfigap";
    private static final String OUT_TARGET_AP = "outtargetap";
    private static final String ONLINE_CONFIG_AP = "onlineconfigap";
    private static final String ONLINE_TARGET_AP = "onlinetargetap";
    private static final String OPERATE_STEP_AP = "operatestepap";
    private static final String OFF_LINE_TRANS_PROCESS = "offlinetransprocess";
    private static final String ONLINE_TRANS_PROCESS = "onlinetransprocess";
    private static final String CONF_ITEM_COUNT_CARD = "confitemcountcard";
    /**
     * Container controls that afterBindData fills with embedded card forms.
     */
    private static final String CONF_QUICK_OPEN = "confquickopen";
    /**
     * Used as prefixes with startsWith in click, so every numbered variant of these buttons opens
     * the same page, and the prefix itself is passed on as the target key.
     */
    private static final String BASIC_CONFIG_CENTER = "basicconfigcenter";
    private static final String TRANSFER_PACKAGE_MANAGE = "transterpackagemanage";

    /**
     * 控件 key 常量
     */
    // 标题控件 key 数组
    private static final String[] TITLE_BATCH_PACK_KEYS = {"paramssetting_title3", "paramssetting_title4121", "paramssetting_title412"};
    /**
     * Caption keys whose text initControlI18nDisplay replaces in the XK environment. Keys missing
     * from the layout are skipped by its null check.
     */
    private static final String[] TITLE_PKG_UPLOAD_KEYS = {"paramssetting_title1", "paramssetting_title12"};

    // 按钮控件 key 数组
    private static final String[] BTN_THIRDPARTY_KEYS = {"thirdpartyapp", "thirdpartyapp1"};
    /**
     * Button keys whose text is replaced in the XK environment. Several, such as "thirdpartyapp1"
     * and "basicconfigcenter21", are absent from BTN_LIST, so they get new text but no click
     * listener from this plugin.
     */
    private static final String[] BTN_LINK_DATA_KEYS = {"linkdatamanagecenter", "linkdatamanagecenter1"};
    private static final String[] BTN_BASIC_CONFIG_KEYS = {"basicconfigcenter1", "basicconfigcenter2", "basicconfigcenter21", "basicconfigcenter211"};
    private static final String[] BTN_PKG_MANAGE_KEYS = {"transterpackagemanage1", "transterpackagemanage2", "transterpackagemanage3", "transterpackagemanage11", "transterpackagemanage21", "transterpackagemanage31"};

    // 初次操作请配置系统参数提示
    private final String configInitErrorMsg = ResManager.loadKDString("初次操作请配置系统参数，操作路径：【实施服务云】→【实施配置中心】→【基础设置】→【参数设置】点击“保存”。",
            "CrossEvnTransEditPlugin_0", "hdtc-hrcc-formplugin", new Object[0]);

    // 按钮 key 列表
    private static final List < String > BTN_LIST = Arrays.asList(
            INSTRUCTION,
            "basicconfigcenter1",
            "basicconfigcenter2",
            "linkdatamanagecenter",
            "thirdpartyapp",
            "transconfigscheme",
            "transconfigscheme1",
            "transterpackagemanage1",
            "transterpackagemanage2",
            "transterpackagemanage3");

    /**
     * 基础配置领域服务
     */
    IHRCCBaseConfigDomainService baseConfigDomainService = ServiceFactory.getService(IHRCCBaseConfigDomainService.class);

    /**
     * 初始化配置实体服务
     */
    private final ICommonEntityService riccInitConfigEntityService = new CommonServiceImpl(ExternalProductAppPageUtils.getInitConfigPage());

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only keys in BTN_LIST are registered, so click receives events only from those controls.
        addClickListeners(BTN_LIST.toArray(new String[0]));
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // XK 环境下初始化控件文本
        if (ExternalProductTypeUtils.isXKEnvironment()) {
            // Captions and button texts change only in the XK environment. Elsewhere the designer
            // metadata stays as it is.
            initControlI18nDisplay();
        }

        // 按环境设置 HTML 控件的多语言文本
        initHtmlControlI18nDisplay();
    }

    /**
     * 初始化控件国际化显示
     */
    private void initControlI18nDisplay() {
        // 从枚举获取文本值
        String titleBatchPack = CrossEvnTransEnum.TITLE_BATCH_PACK.getValue();
        String titlePkgDownload = CrossEvnTransEnum.TITLE_PKG_DOWNLOAD.getValue();
        String titlePkgUpload = CrossEvnTransEnum.TITLE_PKG_UPLOAD.getValue();


        // 批量打包配置包
        for (String key : TITLE_BATCH_PACK_KEYS) {
            // getControl can return null when the key is not on the form, so the caption is set
            // only for controls that exist.
            TextEdit textEdit = getView().getControl(key);
            if (textEdit != null) {
                textEdit.setCaption(new LocaleString(titleBatchPack));
            }
        }
        // 下载配置包
        TextEdit textEdit_Download = getView().getControl("paramssetting_title21");
        if (textEdit_Download != null) {
            textEdit_Download.setCaption(new LocaleString(titlePkgDownload));
        }
        // 上传配置包
        for (String key : TITLE_PKG_UPLOAD_KEYS) {
            TextEdit textEdit = getView().getControl(key);
            if (textEdit != null) {
                textEdit.setCaption(new LocaleString(titlePkgUpload));
            }
        }

        // 设置按钮文本值的国际化显示
        String btnThirdparty = CrossEvnTransEnum.BTN_THIRDPARTY.getValue();
        String btnLinkData = CrossEvnTransEnum.BTN_LINK_DATA.getValue();
        String btnBasicConfig = CrossEvnTransEnum.BTN_BASIC_CONFIG.getValue();
        String btnPkgManage = CrossEvnTransEnum.BTN_PKG_MANAGE.getValue();

        for (String key : BTN_THIRDPARTY_KEYS) {
            // Each group of keys shares one enum text. For example, all six package-manage buttons
            // receive BTN_PKG_MANAGE's value.
            updateBtnText(key, btnThirdparty);
        }
        for (String key : BTN_LINK_DATA_KEYS) {
            updateBtnText(key, btnLinkData);
        }
        for (String key : BTN_BASIC_CONFIG_KEYS) {
            updateBtnText(key, btnBasicConfig);
        }
        for (String key : BTN_PKG_MANAGE_KEYS) {
            updateBtnText(key, btnPkgManage);
        }
    }

    /**
     * 更新按钮文本
     *
     * @param key     按钮标识
     * @param btnText 按钮文本值
     */
    private void updateBtnText(String key, String btnText) {
        Map < String, Object > map = new HashMap < String, Object >();
        Map < String, Object > textMap = new HashMap < String, Object >();
        // Only the zh_CN entry is supplied, so the metadata update sent for key is {"text":
        // {"zh_CN": btnText}}.
        textMap.put("zh_CN", btnText);
        map.put("text", textMap);
        getView().updateControlMetadata(key, map);
    }

    /**
     * 初始化 HTML 控件国际化显示
     */
    private void initHtmlControlI18nDisplay() {
        // 根据环境获取对应的多语言文本
        String htmlPreInstalled;
        String htmlBatchPack;
        String htmlDownload;
        String htmlUpload;
        String htmlConnect;
        String htmlOnlineTrans;
        String htmlThirdParty;

        // Both branches fill the same seven variables from different enum constants. The HTML
        // controls below are therefore always rewritten, and only the source of the text depends
        // on the environment.
        if (ExternalProductTypeUtils.isXKEnvironment()) {
            // XK 环境
            htmlPreInstalled = CrossEvnTransEnum.HTML_PRE_INSTALLED.getValue();
            htmlBatchPack = CrossEvnTransEnum.HTML_BATCH_PACK.getValue();
            htmlDownload = CrossEvnTransEnum.HTML_DOWNLOAD.getValue();
            htmlUpload = CrossEvnTransEnum.HTML_UPLOAD.getValue();
            htmlConnect = CrossEvnTransEnum.HTML_CONNECT.getValue();
            htmlOnlineTrans = CrossEvnTransEnum.HTML_ONLINE_TRANS.getValue();
            htmlThirdParty = CrossEvnTransEnum.HTML_THIRD_PARTY.getValue();
        } else {
            // 非 XK 环境
            htmlPreInstalled = CrossEvnTransEnum.RICC_HTML_PRE_INSTALLED.getValue();
            htmlBatchPack = CrossEvnTransEnum.RICC_HTML_BATCH_PACK.getValue();
            htmlDownload = CrossEvnTransEnum.RICC_HTML_DOWNLOAD.getValue();
            htmlUpload = CrossEvnTransEnum.RICC_HTML_UPLOAD.getValue();
            htmlConnect = CrossEvnTransEnum.RICC_HTML_CONNECT.getValue();
            htmlOnlineTrans = CrossEvnTransEnum.RICC_HTML_ONLINE_TRANS.getValue();
            htmlThirdParty = CrossEvnTransEnum.RICC_HTML_THIRD_PARTY.getValue();
        }

        // HTML 模板
        String htmlDarkGray = "<div style=\"width: 100%; height: 240px; color: rgb(102, 102, 102); font-size: 12px; line-height:20px; padding:0px 12px 0px 12px;\"> <span class=\"\">";
        String htmlGray = "<div style=\"width: 100%; height: 240px; color: rgb(207, 207, 207); font-size: 12px; line-height:20px; padding:0px 12px 0px 12px;\"> <span class=\"\">";
        String htmlSuffix = "</span> </div>";

        // 设置每个 HTML 控件的内容
        setHtmlContent("settinghtmlap15", htmlDarkGray + htmlPreInstalled + htmlSuffix);
        setHtmlContent("settinghtmlap1", htmlGray + htmlPreInstalled + htmlSuffix);
        setHtmlContent("settinghtmlap151", htmlDarkGray + htmlPreInstalled + htmlSuffix);
        setHtmlContent("settinghtmlap1511", htmlGray + htmlPreInstalled + htmlSuffix);
        setHtmlContent("settinghtmlap13", htmlDarkGray + htmlBatchPack + htmlSuffix);
        setHtmlContent("settinghtmlap14121", htmlGray + htmlBatchPack + htmlSuffix);
        setHtmlContent("settinghtmlap141", htmlDarkGray + htmlBatchPack + htmlSuffix);
        setHtmlContent("settinghtmlap1412", htmlGray + htmlBatchPack + htmlSuffix);
        setHtmlContent("settinghtmlap12", htmlDarkGray + htmlDownload + htmlSuffix);
        setHtmlContent("settinghtmlap121", htmlGray + htmlDownload + htmlSuffix);
        setHtmlContent("settinghtmlap11", htmlDarkGray + htmlUpload + htmlSuffix);
        setHtmlContent("settinghtmlap112", htmlGray + htmlUpload + htmlSuffix);
        setHtmlContent("settinghtmlap14", htmlDarkGray + htmlConnect + htmlSuffix);
        setHtmlContent("settinghtmlap142", htmlGray + htmlConnect + htmlSuffix);
        setHtmlContent("settinghtmlap1411", htmlDarkGray + htmlOnlineTrans + htmlSuffix);
        setHtmlContent("settinghtmlap14111", htmlGray + htmlOnlineTrans + htmlSuffix);
        setHtmlContent("settinghtmlap111", htmlDarkGray + htmlThirdParty + htmlSuffix);
        setHtmlContent("settinghtmlap1111", htmlGray + htmlThirdParty + htmlSuffix);
    }

    /**
     * 设置 HTML 控件的内容
     *
     * @param key         控件标识
     * @param htmlContent HTML 内容
     */
    private void setHtmlContent(String key, String htmlContent) {
        Html html = getView().getControl(key);
        if (html != null) {
            // The content is set and then updateView is called for the same key, so the new markup
            // reaches the client. Absent controls are skipped silently.
            html.setConent(htmlContent);
            getView().updateView(key);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // The cards are embedded before the panel switch and before the config check, on every
        // data binding.
        showCardPage(CONF_ITEM_COUNT_CARD, "hrcc_confitemcountcard");
        showCardPage(CONF_QUICK_OPEN, "hrcc_confquickopen");

        // 切换面板的显示
        changeShowAp();
        // The error notification appears on each binding for as long as the initial-config entity
        // has no rows. Nothing on this page blocks further use.
        if (!checkInitConfig()) {
            // 没有实施配置参数，显示提示
            getView().showErrorNotification(configInitErrorMsg);
        }
    }

    /**
     * 检查是否已存在初始化配置
     * @return true-已配置，false-未配置
     */
    private boolean checkInitConfig() {
        // "id != null" matches every row, so isExists returns true as soon as any initial
        // configuration record exists.
        QFilter qFilter = new QFilter("id", "!=", null);
        return riccInitConfigEntityService.isExists(qFilter);
    }

    /**
     * 在指定控件容器中显示卡片页面
     *
     * @param targetKey 目标控件标识
     * @param formId 要显示的表单ID
     */
    private void showCardPage(String targetKey, String formId) {
        FormShowParameter showParameter = new FormShowParameter();
        // InContainer with a target key renders the form inside that control of the current page
        // instead of opening a separate window.
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(targetKey);
        showParameter.setFormId(formId);
        this.getView().showForm(showParameter);
    }

    @Override
    public void click(EventObject evt){
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (HRStringUtils.equals(key, INSTRUCTION)) {
            // 打开操作说明
            openInstructionUrl();
        } else if (key.startsWith(BASIC_CONFIG_CENTER)) {
            // Every key starting with basicconfigcenter opens the same template tree page, always
            // with BASIC_CONFIG_CENTER as the key, whichever button was pressed.
            CommonPageUtils.showRiccFormInHrccApp(this.getView(), ExternalProductAppPageUtils.getTemplateTreeListPage(), ExternalProductAppPageUtils.getConfItemPage(), BASIC_CONFIG_CENTER);
        } else if (HRStringUtils.equals(key, "linkdatamanagecenter")) {
            // These two use exact matches, unlike the prefix checks around them, and pass the
            // clicked key itself.
            CommonPageUtils.showRiccFormInHrccApp(this.getView(), "bos_list", ExternalProductAppPageUtils.getDestAccountPage(), key);
        } else if (HRStringUtils.equals(key, "thirdpartyapp")) {
            CommonPageUtils.showRiccFormInHrccApp(this.getView(), "bos_list", ExternalProductAppPageUtils.getThirdApp(), key);
        } else if (key.startsWith(TRANSFER_PACKAGE_MANAGE)) {
            CommonPageUtils.showRiccFormInHrccApp(this.getView(), "bos_list", ExternalProductAppPageUtils.getDataPacketPage(), TRANSFER_PACKAGE_MANAGE);
        } else if (key.startsWith("transconfigscheme")) {
            // Only the transconfigscheme buttons use showFormInHrccApp, with fixed form ids,
            // instead of page ids from ExternalProductAppPageUtils.
            CommonPageUtils.showFormInHrccApp(this.getView(), "bos_templatetreelist", "hrcc_configitems", key);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Runs for any changed property, not just the radio groups, and does so before the
        // superclass handler, reading the model's current values.
        changeShowAp();
        super.propertyChanged(e);
    }

    /**
     * 根据转移方式和环境切换配置面板与转移流程的显示
     */
    private void changeShowAp() {
        IDataModel model = this.getModel();
        DynamicObject modelValue = model.getDataEntity();
        String radioGroupVal = modelValue.getString(RADIO_GROUP);
        String envRadioGroupVal = modelValue.getString(ENV_RADIO_GROUP);
        // The four combinations each show exactly two panels and hide the other four. For example,
        // radiogroup "1" with envradiogroup "0" shows onlineconfigap and onlinetransprocess. If
        // neither value matches, such as an empty value, visibility is left unchanged.
        if (StringUtils.equals("0", radioGroupVal) && StringUtils.equals("0", envRadioGroupVal)) {
            this.getView().setVisible(Boolean.TRUE, new String[] {OUT_CONFIG_AP, OFF_LINE_TRANS_PROCESS});
            this.getView().setVisible(Boolean.FALSE, new String[] {OUT_TARGET_AP, ONLINE_CONFIG_AP, ONLINE_TARGET_AP, ONLINE_TRANS_PROCESS});
        } else if (StringUtils.equals("0", radioGroupVal) && StringUtils.equals("1", envRadioGroupVal)) {
            this.getView().setVisible(Boolean.TRUE, new String[] {OUT_TARGET_AP, OFF_LINE_TRANS_PROCESS});
            this.getView().setVisible(Boolean.FALSE, new String[] {OUT_CONFIG_AP, ONLINE_CONFIG_AP, ONLINE_TARGET_AP, ONLINE_TRANS_PROCESS});
        } else if (StringUtils.equals("1", radioGroupVal) && StringUtils.equals("0", envRadioGroupVal)) {
            this.getView().setVisible(Boolean.TRUE, new String[] {ONLINE_CONFIG_AP, ONLINE_TRANS_PROCESS});
            this.getView().setVisible(Boolean.FALSE, new String[] {OUT_CONFIG_AP, OUT_TARGET_AP, ONLINE_TARGET_AP, OFF_LINE_TRANS_PROCESS});
        } else if (StringUtils.equals("1", radioGroupVal) && StringUtils.equals("1", envRadioGroupVal)) {
            this.getView().setVisible(Boolean.TRUE, new String[] {ONLINE_TARGET_AP, ONLINE_TRANS_PROCESS});
            this.getView().setVisible(Boolean.FALSE, new String[] {OUT_CONFIG_AP, OUT_TARGET_AP, ONLINE_CONFIG_AP, OFF_LINE_TRANS_PROCESS});
        }
        // The step area is refreshed in every case, including when no combination matched.
        this.getView().updateView(OPERATE_STEP_AP);
    }

    /**
     * 打开操作说明文档
     */
    private void openInstructionUrl() {
        // Any value other than "0" takes the online branch below.
        String radioGroupField = this.getModel().getValue(RADIO_GROUP).toString();
        String suffix = "";
        // The suffix selects an environment-specific config number. In XK the lookup uses
        // "off_line_instruction_xk" instead of "off_line_instruction".
        if (isXKEnv()) {
            suffix = "_xk";
        }
        if (HRStringUtils.equals(radioGroupField, "0")) {
            // 线下转移指引
            String offLineInstruction = baseConfigDomainService.queryBaseConfigValueByNumber("off_line_instruction" + suffix);
            // An empty or missing base-config value falls back to the built-in constant, so a help
            // page always opens.
            if (HRStringUtils.isEmpty(offLineInstruction)) {
                this.getView().openUrl(OFF_LINE_INSTRUCTION);
            } else {
                this.getView().openUrl(offLineInstruction);
            }
        } else {
            // 在线转移指引
            String onLineInstruction = baseConfigDomainService.queryBaseConfigValueByNumber("on_line_instruction" + suffix);
            if (HRStringUtils.isEmpty(onLineInstruction)) {
                this.getView().openUrl(ON_LINE_INSTRUCTION);
            } else {
                this.getView().openUrl(onLineInstruction);
            }
        }
    }

    /**
     * This is protected, so subclasses can override it. Only openInstructionUrl goes through it;
     * beforeBindData and initHtmlControlI18nDisplay call ExternalProductTypeUtils directly.
     */
    protected boolean isXKEnv() {
        return ExternalProductTypeUtils.isXKEnvironment();
    }
}
