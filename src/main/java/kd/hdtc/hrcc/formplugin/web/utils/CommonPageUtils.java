/*
 * Gates page opening on the production environment, builds combo-box item lists from an entity's
 * metadata properties, opens list and result pages with preset show parameters, and checks an
 * entity for attachment or entry fields. Every combo builder skips long properties that are
 * reference ids. The related-entity builder walks entries and sub-entries and emits dotted paths.
 * containerAttachField stores its answer in the page cache per entity and page, so repeated calls
 * skip the metadata read. The three list openers share getListShowParameter, which fixes the tab
 * style, permission flag and page id.
 */
package kd.hdtc.hrcc.formplugin.web.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.EnvTypeHelper;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.domain.config.IHRCCBaseConfigDomainService;
import kd.hdtc.hrcc.common.MsgEnum.BizModeMsgEnum;
import kd.hdtc.hrcc.common.constants.ConfigItemConstants;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 工具类
 */
public class CommonPageUtils {
    private static final Log log = LogFactory.getLog(CommonPageUtils.class);

    /**
     * 处理环境支持
     */
    public static void handleEnvSupport(PreOpenFormEventArgs e) {
        // Cancels opening with the configured message when isSupportProdUse is false, so outside
        // production the form always opens.
        if (!isSupportProdUse()) {
            e.setCancelMessage(BizModeMsgEnum.HRDT_PROD_FUNCTION_ENABLE_MSG.get());
            e.setCancel(true);
        }
    }

    /**
     * Outside production this is always true. In production the result is Boolean.parseBoolean of
     * the trimmed base-config value hrdt_prod_function_enable, so only a case-insensitive "true"
     * enables it, and text such as "1" or "yes" gives false.
     */
    public static boolean isSupportProdUse() {
        // 生产环境下由基础配置决定是否可用
        boolean env = EnvTypeHelper.isProductEnv();
        log.info("是否是生产环境：{}", env);
        if (env) {
            String isSupport = ServiceFactory.getService(IHRCCBaseConfigDomainService.class).queryBaseConfigValueByNumber("hrdt_prod_function_enable");
            return Boolean.parseBoolean(isSupport.trim());
        }
        return true;
    }


    /**
     * Builds candidate key fields from top-level properties only. It keeps those with a non-empty
     * alias and drops entries, multi-basedata, names containing "_id" and reference-id long
     * properties. Caption and value are both the property name, so a property named number yields
     * an item number/number.
     */
    public static List<ComboItem> initComboFieldVal(String entityNumber) {
        MainEntityType mainEntityType = MetadataUtils.getMainEntityType(entityNumber);
        DataEntityPropertyCollection properties = mainEntityType.getProperties();
        List<ComboItem> comboItems = new ArrayList<>();
        properties.stream().filter(pro -> StringUtils.isNotEmpty(pro.getAlias())).
                filter(pro -> !(pro instanceof EntryProp)).
                filter(pro -> !(pro instanceof MulBasedataProp)).filter(pro -> !pro.getName().contains("_id")).
                filter(pro -> !(pro instanceof LongProp) || !((LongProp) pro).isRefId()).forEach(pro -> {
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(pro.getName()));
            comboItem.setValue(pro.getName());
            comboItems.add(comboItem);
        });
        return comboItems;
    }

    /**
     * Unlike initComboFieldVal, this descends into entries and sub-entries and does not drop
     * multi-basedata or "_id" names. Nested properties are named by dotted paths such as
     * entry.field or entry.subentry.field. An entry property is never added itself, only its
     * children, and the alias check happens per item in addComboItem.
     */
    public static List<ComboItem> getRelEntityComboFieldVal(String entityNumber) {
        MainEntityType mainEntityType = MetadataUtils.getMainEntityType(entityNumber);
        DataEntityPropertyCollection properties = mainEntityType.getProperties();
        List<ComboItem> comboItems = new ArrayList<>();
        properties.stream().filter(pro -> !(pro instanceof LongProp) || !((LongProp) pro).isRefId()).forEach(pro -> {
            if (pro instanceof EntryProp) {
                handleEntry(comboItems, pro);
            } else {
                addComboItem(comboItems, pro.getName(), pro);
            }
        });
        return comboItems;
    }

    /**
     * Hands every child of the entry that is not a reference-id long to handleSubEntry, with the
     * entry name as prefix.
     */
    private static void handleEntry(List<ComboItem> comboItems, IDataEntityProperty pro) {
        String entryName = pro.getName();
        DataEntityPropertyCollection entryProperties = ((EntryProp) pro).getDynamicCollectionItemPropertyType().getProperties();
        entryProperties.stream()
                .filter(prop -> !(prop instanceof LongProp) || !((LongProp) prop).isRefId())
                .forEach(prop -> handleSubEntry(comboItems, entryName, prop));
    }

    /**
     * For a sub-entry child, each of its non-reference-id fields is added first as
     * entry.subentry.field. Then every child, the sub-entry included, is added as entry.child,
     * which addComboItem skips when that child's alias is empty.
     */
    private static void handleSubEntry(List<ComboItem> comboItems, String entryName, IDataEntityProperty prop) {
        if (prop instanceof SubEntryProp) {
            String subEntryName = prop.getName();
            DataEntityPropertyCollection subEntryProperties = ((SubEntryProp) prop).getDynamicCollectionItemPropertyType().getProperties();
            subEntryProperties.stream()
                    .filter(subProp -> !(subProp instanceof LongProp) || !((LongProp) subProp).isRefId())
                    .forEach(subProp -> {
                        StringBuilder sb = new StringBuilder(entryName).append(".").append(subEntryName).append(".").append(subProp.getName());
                        addComboItem(comboItems, sb.toString(), subProp);
                    });
        }
        addComboItem(comboItems, entryName + "." + prop.getName(), prop);
    }

    /**
     * Properties with an empty alias produce no item. Caption and value are the same path string.
     */
    private static void addComboItem(List<ComboItem> comboItems, String caption, IDataEntityProperty prop) {
        if (HRStringUtils.isEmpty(prop.getAlias())) {
            return;
        }
        ComboItem comboItem = new ComboItem();
        comboItem.setCaption(new LocaleString(caption));
        comboItem.setValue(caption);
        comboItems.add(comboItem);
    }


    /**
     * Does nothing for a null view. Otherwise it opens the list in a new main tab under the hrcc
     * app id.
     */
    public static void showFormInHrccApp(IFormView view, String formId, String billFormId, String key) {
        if (view == null) {
            return;
        }
        ListShowParameter showParameter = getListShowParameter(view, formId, billFormId, key);
        showParameter.setAppId("hrcc");
        view.showForm(showParameter);

    }


    /**
     * Same as showFormInHrccApp, but also passes confScene as the custom parameter confscene when
     * it is non-empty.
     */
    public static void showFormTransferBaseConfig(IFormView view, String formId, String billFormId, String key, String confScene) {
        if (view == null) {
            return;
        }
        ListShowParameter showParameter = getListShowParameter(view, formId, billFormId, key);
        showParameter.setAppId("hrcc");
        if (StringUtils.isNotEmpty(confScene)) {
            showParameter.setCustomParam("confscene", confScene);
        }
        view.showForm(showParameter);
    }

    /**
     * The app id is not set on the parameter itself. Instead the ricc ids and the "false"
     * button-hidden flags go in as custom parameters.
     */
    public static void showRiccFormInHrccApp(IFormView view, String formId, String billFormId, String key) {
        if (view == null) {
            return;
        }
        ListShowParameter showParameter = getListShowParameter(view, formId, billFormId, key);
        showParameter.setCustomParam("appId", "ricc");
        showParameter.setCustomParam("ServiceAppId", "ricc");
        showParameter.setCustomParam("isNewButtonHidden", "false");
        showParameter.setCustomParam("isDeleteButtonHidden", "false");
        view.showForm(showParameter);
    }

    /**
     * The page id is the caller's page id plus formId plus key. The same arguments from the same
     * view therefore give the same page id, and a different key gives a distinct one. The null
     * return is not reached from the callers shown, since each checks the view first.
     */
    private static ListShowParameter getListShowParameter(IFormView view, String formId, String billFormId, String key) {
        if (view == null) {
            return null;
        }
        String pageId = view.getPageId() + formId + key;
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId(formId);
        showParameter.setPageId(pageId);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setHasRight(false);
        showParameter.setBillFormId(billFormId);
        return showParameter;
    }

    /**
     * 业务对象调用 操作结果页面
     *
     * @param paramsMap 参数
     */
    public static FormShowParameter showOperationResult(Map<String, Object> paramsMap) {
        // Returns the parameter without showing it, so the caller must pass it to showForm. All
        // entries of paramsMap are copied into the custom params, which requires paramsMap to be
        // non-null.
        FormShowParameter parameters = new FormShowParameter();
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        parameters.setFormId("bos_operationresult");
        parameters.setShowTitle(false);
        parameters.getCustomParams().putAll(paramsMap);
        return parameters;
    }


    /**
     * The cache key is entityNumber followed by the page id, and the cached value is "1" or "0". A
     * missing or empty cached value triggers the full metadata scan below.
     */
    public static boolean containerAttachField(String entityNumber, IFormView view) {
        IPageCache pageCache = view.getPageCache();
        String key = entityNumber + view.getPageId();
        String isContainAttachFieldStr = pageCache.get(key);
        if (StringUtils.isNotEmpty(isContainAttachFieldStr)) {
            if (StringUtils.equals("1", isContainAttachFieldStr)) {
                return true;
            } else {
                return false;
            }
        }
        // 走根节点来判断
        FormMetadata formMeta =
                (FormMetadata)MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(entityNumber, MetaCategory.Form), MetaCategory.Form);

        // Only top-level form items are checked for an attachment panel. The first one found
        // caches "1" and returns.
        List<ControlAp<?>> apList = formMeta.getItems();
        for (ControlAp<?> controlAp : apList) {
            if (controlAp instanceof AttachmentPanelAp) {
                pageCache.put(key, "1");
                return true;
            }
        }
        // 业务字段也判断下把
        MainEntityType mainEntityType = MetadataUtils.getMainEntityType(entityNumber);
        DataEntityPropertyCollection properties = mainEntityType.getProperties();
        // Only top-level properties with a non-empty alias are checked for picture or attachment
        // fields. Fields inside entries are not examined.
        for (IDataEntityProperty property : properties) {
            if (StringUtils.isEmpty(property.getAlias())) {
                continue;
            }
            if (property instanceof PictureProp || property instanceof AttachmentProp) {
                pageCache.put(key, "1");
                return true;
            }
        }
        // The negative result is cached as well, so later calls from the same page return false
        // without re-reading metadata.
        pageCache.put(key, "0");
        return false;
    }

    /**
     * True when any top-level entry's item type has a non-empty alias. An empty entity number
     * returns false without loading metadata.
     */
    public static boolean containEntryField(String entityNumber) {
        if (StringUtils.isEmpty(entityNumber)) {
            return false;
        }
        MainEntityType mainEntityType = MetadataUtils.getMainEntityType(entityNumber);
        for (IDataEntityProperty property : mainEntityType.getProperties()) {
            if (property instanceof EntryProp) {
                IDataEntityType itemType = ((EntryProp) property).getItemType();
                if (StringUtils.isNotEmpty(itemType.getAlias())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Opens a modal, multi-select lookup of entity objects sized 960 by 580. The selection comes
     * back through the close callback to plugin under actionId.
     */
    public static void openEntityObject(IFormPlugin plugin, IFormView view, String actionId, QFilter filter) {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setFormId("bos_templatetreelistf7");
        listShowParameter.setBillFormId("bos_entityobject");
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        listShowParameter.setShowTitle(false);
        StyleCss inlineStyleCss = new StyleCss();
        inlineStyleCss.setHeight("580");
        inlineStyleCss.setWidth("960");
        listShowParameter.getOpenStyle().setInlineStyleCss(inlineStyleCss);
        listShowParameter.setMultiSelect(true);
        listShowParameter.setLookUp(true);

        listShowParameter.setShowApproved(true);
        listShowParameter.setShowUsed(true);
        ListFilterParameter filterParameter = new ListFilterParameter();
        // 只取有物理表且模型类型符合的实体
        QFilter qFilter = new QFilter("tablename", "is not null", null);
        // Besides a non-null table name, a name of a single space is excluded. The caller's
        // filter, when non-null, is and-ed on to narrow the list further.
        qFilter.and(new QFilter("tablename", "!=", " ")).and(new QFilter("modeltype", "in", ConfigItemConstants.BASEDATA_TYPE_LIST));
        if (filter != null) {
            qFilter.and(filter);
        }
        filterParameter.setFilter(qFilter);
        listShowParameter.setListFilterParameter(filterParameter);
        CloseCallBack closeCallBack = new CloseCallBack(plugin, actionId);
        listShowParameter.setCloseCallBack(closeCallBack);
        view.showForm(listShowParameter);
    }
}
