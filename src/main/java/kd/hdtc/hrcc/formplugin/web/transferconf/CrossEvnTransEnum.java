/*
 * Maps fixed UI captions, button labels and HTML help paragraphs for a cross-environment transfer
 * page to localized text. Each constant holds a method reference to a private static loader, and
 * getValue runs that loader on every call. Each loader passes three arguments to
 * ResManager.loadKDString: Chinese default text, a resource key, and the resource project
 * "hdtc-hrcc-formplugin". No state is shared between constants, and no call order is required.
 */
package kd.hdtc.hrcc.formplugin.web.transferconf;

import java.util.function.Supplier;

import kd.bos.dataentity.resource.ResManager;

/**
 * Callers use a constant as a key and read the text through getValue. The constant names carry no
 * other meaning.
 */
public enum CrossEvnTransEnum {

    /**
     * The title texts start with "2." to "4.", so their step numbers are fixed in the default text
     * rather than computed.
     */
    TITLE_BATCH_PACK(CrossEvnTransEnum::getBatchPackTitle),
    TITLE_PKG_DOWNLOAD(CrossEvnTransEnum::getPkgDownloadTitle),
    TITLE_PKG_UPLOAD(CrossEvnTransEnum::getPkgUploadTitle),
    /**
     * The BTN_ constants supply button captions. BTN_BASIC_CONFIG has the same default text as
     * LABEL_TRANS_OBJECT, but the two are looked up under different keys.
     */
    BTN_THIRDPARTY(CrossEvnTransEnum::getBtnThirdparty),
    BTN_LINK_DATA(CrossEvnTransEnum::getBtnLinkData),
    BTN_BASIC_CONFIG(CrossEvnTransEnum::getBtnBasicConfig),
    BTN_PKG_MANAGE(CrossEvnTransEnum::getBtnPkgManage),
    /**
     * These HTML_ texts contain <br/> separators, so they must go into a control that renders
     * HTML. Plain-text output would show the tags literally.
     */
    HTML_PRE_INSTALLED(CrossEvnTransEnum::getHtmlPreInstalled),
    HTML_BATCH_PACK(CrossEvnTransEnum::getHtmlBatchPack),
    HTML_DOWNLOAD(CrossEvnTransEnum::getHtmlDownload),
    HTML_UPLOAD(CrossEvnTransEnum::getHtmlUpload),
    HTML_CONNECT(CrossEvnTransEnum::getHtmlConnect),
    HTML_ONLINE_TRANS(CrossEvnTransEnum::getHtmlOnlineTrans),
    HTML_THIRD_PARTY(CrossEvnTransEnum::getHtmlThirdParty),

    /**
     * The RICC_ counterparts use their own "_ricc_" keys. Their default texts match the HTML_ ones
     * except for batch pack and third party, so a translation of one set does not carry over to
     * the other.
     */
    RICC_HTML_PRE_INSTALLED(CrossEvnTransEnum::getRiccHtmlPreInstalled),
    RICC_HTML_BATCH_PACK(CrossEvnTransEnum::getRiccHtmlBatchPack),
    RICC_HTML_DOWNLOAD(CrossEvnTransEnum::getRiccHtmlDownload),
    RICC_HTML_UPLOAD(CrossEvnTransEnum::getRiccHtmlUpload),
    RICC_HTML_CONNECT(CrossEvnTransEnum::getRiccHtmlConnect),
    RICC_HTML_ONLINE_TRANS(CrossEvnTransEnum::getRiccHtmlOnlineTrans),
    RICC_HTML_THIRD_PARTY(CrossEvnTransEnum::getRiccHtmlThirdParty),
    /**
     * This is the only constant whose key uses the ConfQuickOpenCardPlugin_ prefix instead of
     * CrossEvnTransEditPlugin_.
     */
    LABEL_TRANS_OBJECT(CrossEvnTransEnum::getLabelTransObject);

    /**
     * Holds a supplier instead of a String so the lookup runs when getValue is called, not when
     * the enum class is initialized.
     */
    private final Supplier<String> valueSupplier;

    /**
     * Each constant passes a method reference to its own loader. None of them passes null, so
     * getValue never dereferences a missing supplier.
     */
    CrossEvnTransEnum(Supplier<String> valueSupplier) {
        this.valueSupplier = valueSupplier;
    }


    /**
     * Runs a fresh resource lookup on every call and does not cache the result. Two calls made
     * under different language contexts can therefore return different text for the same constant.
     */
    public String getValue() {
        return valueSupplier.get();
    }


    /**
     * Every loader follows the same pattern. The first argument is the default text, the second is
     * the key used to find a translation, and the third names the resource project. Changing a key
     * without changing the resource files makes that entry fall back to the default text.
     */
    private static String getBatchPackTitle() {
        return ResManager.loadKDString("2.配置项批量打包", "CrossEvnTransEditPlugin_title_batch_pack", "hdtc-hrcc-formplugin");
    }

    private static String getPkgDownloadTitle() {
        return ResManager.loadKDString("3.传输包下载", "CrossEvnTransEditPlugin_title_pkg_download", "hdtc-hrcc-formplugin");
    }

    private static String getPkgUploadTitle() {
        return ResManager.loadKDString("4.传输包上传", "CrossEvnTransEditPlugin_title_pkg_upload", "hdtc-hrcc-formplugin");
    }

    private static String getBtnThirdparty() {
        return ResManager.loadKDString("第三方应用", "CrossEvnTransEditPlugin_btn_thirdparty", "hdtc-hrcc-formplugin");
    }

    private static String getBtnLinkData() {
        return ResManager.loadKDString("连接数据管理中心", "CrossEvnTransEditPlugin_btn_link_data", "hdtc-hrcc-formplugin");
    }

    private static String getBtnBasicConfig() {
        return ResManager.loadKDString("传输对象管理", "CrossEvnTransEditPlugin_btn_basic_config", "hdtc-hrcc-formplugin");
    }

    private static String getBtnPkgManage() {
        return ResManager.loadKDString("传输包管理", "CrossEvnTransEditPlugin_btn_pkg_manage", "hdtc-hrcc-formplugin");
    }

    /**
     * This is a long HTML help entry; the step list is joined into a single string with <br/> line
     * breaks.
     */
    private static String getHtmlPreInstalled() {
        return ResManager.loadKDString(
                "出厂已预置标准产品的配置项，按项目实际需要,维护项目二开的传输配置方案，用于配置项批量打包，无二开配置项请忽略。<br/>步骤：有二开扩展的配置方案，点击“新增”，维护二开的配置项实体和关联实体信息。",
                "CrossEvnTransEditPlugin_html_pre_installed", "hdtc-hrcc-formplugin");
    }

    private static String getHtmlBatchPack() {
        return ResManager.loadKDString(
                "批量打包可以快速将配置项添加到传输包，用于跨环境数据同步。<br/>步骤1：在传输对象管理点击批量打包，或点击批量打包方案进入批量打包方案列表；<br/>步骤2：创建批量打包方案，可通过过滤条件或者手工选择需要打包的数据；<br/>步骤3：执行打包，可选择是否新建传输包；选择传输包后，等待打包完成。",
                "CrossEvnTransEditPlugin_html_batch_pack", "hdtc-hrcc-formplugin");
    }

    private static String getHtmlDownload() {
        return ResManager.loadKDString(
                "在配置环境（当前环境）手工下载传输包。<br/>步骤：选择传输包，点击“提交”、“审核”（可单独授权），点击“下载”，将传输包下载到当前电脑。",
                "CrossEvnTransEditPlugin_html_download", "hdtc-hrcc-formplugin");
    }

    private static String getHtmlUpload() {
        return ResManager.loadKDString(
                "在目标环境环境手工上传传输包（非当前环境）。这样就完成了配置环境的数据同步到目标环境。<br/>步骤：点击“上传”，上传完成后，点击“同步”。",
                "CrossEvnTransEditPlugin_html_upload", "hdtc-hrcc-formplugin");
    }

    private static String getHtmlConnect() {
        return ResManager.loadKDString(
                "配置当前环境可以传输的目标数据中心，用于传输包在线传输功能。<br/>步骤：点击“新增”，维护连接信息。再点击“连接测试”，连接成功。",
                "CrossEvnTransEditPlugin_html_connect", "hdtc-hrcc-formplugin");
    }

    private static String getHtmlOnlineTrans() {
        return ResManager.loadKDString(
                "选择目标数据中心，执行在线传输。这样就完成了配置环境的数据同步到目标环境。<br/>步骤：点击“在线传输”，选择目标数据中心，默认“立即传输并同步”，点击“确定”。",
                "CrossEvnTransEditPlugin_html_online_trans", "hdtc-hrcc-formplugin");
    }

    /**
     * Its default text is longer than the RICC_HTML_THIRD_PARTY text and lists four steps against
     * three, so the two constants are not interchangeable.
     */
    private static String getHtmlThirdParty() {
        return ResManager.loadKDString(
                "在线传输需在目标数据中心环境（非当前环境）启用第三方应用。<br/>步骤1：在目标环境，先点击同步应用按钮，然后点击系统编码为iptm的数据。<br/>步骤2：选中 x-acgw-identity 的密钥展示（此即为网关密钥），复制该密钥备用。<br/>步骤3：在 AccessToken认证，点击修改认证密钥，输入新密钥，保存完成，并复制该密钥备用。<br/>步骤4：在列表界面，选择iptm点击“启用”。",
                "CrossEvnTransEditPlugin_html_third_party", "hdtc-hrcc-formplugin");
    }

    /**
     * Its default text matches getHtmlPreInstalled, but it uses a different key, so the two can be
     * translated separately.
     */
    private static String getRiccHtmlPreInstalled() {
        return ResManager.loadKDString(
                "出厂已预置标准产品的配置项，按项目实际需要,维护项目二开的传输配置方案，用于配置项批量打包，无二开配置项请忽略。<br/>步骤：有二开扩展的配置方案，点击“新增”，维护二开的配置项实体和关联实体信息。",
                "CrossEvnTransEditPlugin_ricc_html_pre_installed", "hdtc-hrcc-formplugin");
    }

    /**
     * This differs from getHtmlBatchPack only in the place named in step 1.
     */
    private static String getRiccHtmlBatchPack() {
        return ResManager.loadKDString(
                "批量打包可以快速将配置项添加到传输包，用于跨环境数据同步。<br/>步骤1：在基础配置中心点击批量打包，或点击批量打包方案进入批量打包方案列表；<br/>步骤2：创建批量打包方案，可通过过滤条件或者手工选择需要打包的数据；<br/>步骤3：执行打包，可选择是否新建传输包；选择传输包后，等待打包完成。",
                "CrossEvnTransEditPlugin_ricc_html_batch_pack", "hdtc-hrcc-formplugin");
    }

    private static String getRiccHtmlDownload() {
        return ResManager.loadKDString(
                "在配置环境（当前环境）手工下载传输包。<br/>步骤：选择传输包，点击“提交”、“审核”（可单独授权），点击“下载”，将传输包下载到当前电脑。",
                "CrossEvnTransEditPlugin_ricc_html_download", "hdtc-hrcc-formplugin");
    }

    private static String getRiccHtmlUpload() {
        return ResManager.loadKDString(
                "在目标环境环境手工上传传输包（非当前环境）。这样就完成了配置环境的数据同步到目标环境。<br/>步骤：点击“上传”，上传完成后，点击“同步”。",
                "CrossEvnTransEditPlugin_ricc_html_upload", "hdtc-hrcc-formplugin");
    }

    private static String getRiccHtmlConnect() {
        return ResManager.loadKDString(
                "配置当前环境可以传输的目标数据中心，用于传输包在线传输功能。<br/>步骤：点击“新增”，维护连接信息。再点击“连接测试”，连接成功。",
                "CrossEvnTransEditPlugin_ricc_html_connect", "hdtc-hrcc-formplugin");
    }

    private static String getRiccHtmlOnlineTrans() {
        return ResManager.loadKDString(
                "选择目标数据中心，执行在线传输。这样就完成了配置环境的数据同步到目标环境。<br/>步骤：点击“在线传输”，选择目标数据中心，默认“立即传输并同步”，点击“确定”。",
                "CrossEvnTransEditPlugin_ricc_html_online_trans", "hdtc-hrcc-formplugin");
    }

    /**
     * This is a three-step variant of the third-party help text, found under its own ricc key.
     */
    private static String getRiccHtmlThirdParty() {
        return ResManager.loadKDString(
                "在线传输需在目标数据中心环境（非当前环境）启用第三方应用。<br/>步骤1：在目标环境，点击系统编码为ricc 的数据。<br/>步骤2：在AccessToken认证，点击修改认证密钥，输入新密钥，保存完成。<br/>步骤3：在列表界面，选择ricc点击“启用”。",
                "CrossEvnTransEditPlugin_ricc_html_third_party", "hdtc-hrcc-formplugin");
    }

    /**
     * The key belongs to a different plugin prefix, but the resource project is the same as for
     * every other entry.
     */
    private static String getLabelTransObject() {
        return ResManager.loadKDString("传输对象管理", "ConfQuickOpenCardPlugin_label_trans_object", "hdtc-hrcc-formplugin");
    }


}
