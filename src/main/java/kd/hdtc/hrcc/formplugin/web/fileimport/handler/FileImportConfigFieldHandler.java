/*
 * Builds, per form page, the dropdown choices of fields for the form's main entity and for every
 * target entity in its tree entry, and stores per-field detail records for later lookup. Every
 * getter checks the view's page cache first, under a prefix joined to an entity number. On a miss,
 * getComboItemListFromDbAndPutToCache asks EntityFieldDealUtils for the items and hands it
 * callbacks that store one detail record per field under a detail prefix joined to the choice's
 * value key. Detail records are written only by those callbacks, so getFieldDetailFormCache and
 * getPropDetailFormCache return data only after the matching list getter has loaded that entity in
 * the same page.
 */
package kd.hdtc.hrcc.formplugin.web.fileimport.handler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboItem;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportConfigCommonFieldBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportSubSceneBo;
import kd.hdtc.hrcc.business.domain.fileimport.utils.EntityFieldDealUtils;
import kd.hdtc.hrcc.common.enums.FileFieldTypeEnum;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;

public class FileImportConfigFieldHandler {

    /**
     * Cache key prefixes come in pairs. A list prefix is joined to an entity number to hold that
     * entity's combo list; its _DETAIL partner is joined to a combo value key to hold one field's
     * detail record.
     */
    private static final String SINGLE_CACHE_KEY = "SINGLE_CACHE_KEY";

    private static final String SINGLE_CACHE_KEY_DETAIL = "SINGLE_CACHE_KEY_DETAIL";

    private static final String PRE_CACHE_KEY_FULL = "PRE_CACHE_KEY_FULL";

    private static final String PRE_CACHE_KEY_FULL_DETAIL = "PRE_CACHE_KEY_FULL_DETAIL";

    private static final String PRE_CACHE_KEY_PICTURE = "PRE_CACHE_KEY_PICTURE";

    private static final String PRE_CACHE_KEY_PICTURE_DETAIL = "PRE_CACHE_KEY_PICTURE_DETAIL";

    private static final String PRE_CACHE_KEY_ATTACHMENT = "PRE_CACHE_KEY_ATTACHMENT";

    private static final String PRE_CACHE_KEY_ATTACHMENT_DETAIL = "PRE_CACHE_KEY_ATTACHMENT_DETAIL";

    private static final String PRE_CACHE_KEY_ATTACHMENT_AP = "PRE_CACHE_KEY_ATTACHMENT_AP";

    private static final String PRE_CACHE_KEY_ATTACHMENT_AP_DETAIL = "PRE_CACHE_KEY_ATTACHMENT_AP_DETAIL";

    /**
     * The only state this handler holds; it supplies both the page cache used for all reads and
     * writes and the model read by getAllEntityNumberList.
     */
    protected IFormView formView;

    public FileImportConfigFieldHandler(IFormView view) {
        formView = view;
    }

    /**
     * The entity number is not checked against the entities configured on the form; any entity can
     * be loaded and cached here.
     */
    public List<ComboItem> getSingleEntityColList(String entityNumber) {
        return getComboItemListFromCache(entityNumber, SINGLE_CACHE_KEY);
    }

    /**
     * 获取全部实体字段列表
     *
     * @return List<ComboItem>
     */
    public List<ComboItem> getAllEntityColList() {
        // Unions the full field lists of the main entity and every tree-entry target entity; gives
        // an empty list when no main entity is set.
        Set<String> numberList = getAllEntityNumberList();
        return getAllEntityColList(numberList);
    }


    /**
     * 根据特殊字段类型获取全部实体的特殊字段类型
     *
     * @param type 类型
     * @return List<ComboItem>
     */
    public List<ComboItem> getAllEntityFileColListByType(String type) {
        // Returns null both for an empty type and, through itemList staying null, for a type
        // matching none of the three file kinds, so callers must handle null as well as an empty
        // list.
        if (StringUtils.isEmpty(type)) {
            return null;
        }
        Set<String> numberList = getAllEntityNumberList();
        List<ComboItem> itemList = null;
        if (StringUtils.equals(FileFieldTypeEnum.PICTURE.getType(), type)) {
            itemList = getAllEntityFileColList(numberList, PRE_CACHE_KEY_PICTURE);
        } else if (StringUtils.equals(FileFieldTypeEnum.ATTACHMENT_FIELD.getType(), type)) {
            itemList = getAllEntityFileColList(numberList, PRE_CACHE_KEY_ATTACHMENT);
        } else if (StringUtils.equals(FileFieldTypeEnum.ATTACHMENT_PANEL.getType(), type)) {
            itemList = getAllEntityFileColList(numberList, PRE_CACHE_KEY_ATTACHMENT_AP);
        }
        return itemList;
    }


    /**
     * 界面缓存获取字段信息
     * @param bizKey 业务主键
     * @return FileImportConfigCommonFieldBo
     */
    public FileImportConfigCommonFieldBo getFieldDetailFormCache(String bizKey) {
        // Reads only the PRE_CACHE_KEY_FULL_DETAIL prefix, so it finds fields loaded through
        // getAllEntityColList, not through getSingleEntityColList, which writes under
        // SINGLE_CACHE_KEY_DETAIL; returns null on a miss.
        String propStr = formView.getPageCache().get(buildCacheKey(PRE_CACHE_KEY_FULL_DETAIL, bizKey));
        if (StringUtils.isEmpty(propStr)) {
            return null;
        }
        return SerializationUtils.fromJsonString(propStr, FileImportConfigCommonFieldBo.class);
    }

    /**
     * 界面缓存获取字段信息
     * @param bizKey 业务主键
     * @param type 字段类型
     * @return FileImportSubSceneBo
     */
    public FileImportSubSceneBo getPropDetailFormCache(String bizKey, String type) {
        // The type selects which detail prefix is read; an unknown type leaves propStr null, so
        // the method returns null.
        String propStr = null;
        if (StringUtils.equals(FileFieldTypeEnum.PICTURE.getType(), type)) {
            propStr = formView.getPageCache().get(buildCacheKey(PRE_CACHE_KEY_PICTURE_DETAIL, bizKey));
        } else if (StringUtils.equals(FileFieldTypeEnum.ATTACHMENT_FIELD.getType(), type)) {
            propStr = formView.getPageCache().get(buildCacheKey(PRE_CACHE_KEY_ATTACHMENT_DETAIL, bizKey));
        } else if (StringUtils.equals(FileFieldTypeEnum.ATTACHMENT_PANEL.getType(), type)) {
            propStr = formView.getPageCache().get(buildCacheKey(PRE_CACHE_KEY_ATTACHMENT_AP_DETAIL, bizKey));
        }
        if (StringUtils.isEmpty(propStr)) {
            return null;
        }
        return SerializationUtils.fromJsonString(propStr, FileImportSubSceneBo.class);
    }


    private String buildCacheKey(String keyPrefix, String keySuffix) {
        // Example: prefix PRE_CACHE_KEY_PICTURE and entity e1 give the key
        // "PRE_CACHE_KEY_PICTURE&e1".
        return new StringBuilder(keyPrefix).append("&").append(keySuffix).toString();
    }


    /**
     * Concatenates the per-entity lists in the set's iteration order, which a HashSet leaves
     * undefined; items repeated across entities are all kept.
     */
    private List<ComboItem> getAllEntityFileColList(Set<String> entityNumberList, String cacheKey) {
        List<ComboItem> itemList = new ArrayList<>(10);
        if (CollectionUtils.isEmpty(entityNumberList)) {
            return itemList;
        }
        entityNumberList.stream().forEach(entityNumber -> {
            List<ComboItem> currentEntityColList = getComboItemListFromCache(entityNumber, cacheKey);
            if (CollectionUtils.isNotEmpty(currentEntityColList)) {
                itemList.addAll(currentEntityColList);
            }
        });
        return itemList;
    }

    /**
     * Same merge as getAllEntityFileColList but always with the PRE_CACHE_KEY_FULL prefix.
     */
    private List<ComboItem> getAllEntityColList(Set<String> entityNumberList) {
        List<ComboItem> itemList = new ArrayList<>(10);
        if (CollectionUtils.isEmpty(entityNumberList)) {
            return itemList;
        }
        entityNumberList.stream().forEach(entityNumber -> {
            List<ComboItem> currentEntityColList = getComboItemListFromCache(entityNumber, PRE_CACHE_KEY_FULL);
            if (CollectionUtils.isNotEmpty(currentEntityColList)) {
                itemList.addAll(currentEntityColList);
            }
        });
        return itemList;
    }

    private List<ComboItem> getComboItemListFromCache(String entityNumber, String cacheKey) {
        String relCacheKey = buildCacheKey(cacheKey, entityNumber);
        String cacheComboItemsStr = formView.getPageCache().get(relCacheKey);
        List<ComboItem> itemList;
        // A missing or empty cache entry triggers a load, which also refills the cache for this
        // prefix and entity.
        if (StringUtils.isEmpty(cacheComboItemsStr)) {
            itemList = getComboItemListFromDbAndPutToCache(entityNumber, cacheKey);
        } else {
            itemList = SerializationUtils.fromJsonStringToList(cacheComboItemsStr, ComboItem.class);
        }
        return itemList;
    }

    private List<ComboItem> getComboItemListFromDbAndPutToCache(String entityNumber, String cacheKey) {
        // If cacheKey matches none of the branches below, this empty list is what gets cached and
        // returned.
        List<ComboItem> itemList = new ArrayList<>(10);
        String relCacheKey = buildCacheKey(cacheKey, entityNumber);
        // The single and full branches differ only in the EntityFieldDealUtils method called and
        // in the detail prefix the callback writes under; the file branches use dedicated scene
        // builders instead.
        if (StringUtils.equals(cacheKey, SINGLE_CACHE_KEY)) {
            itemList = EntityFieldDealUtils.initComboFieldVal(entityNumber,
                    fieldProp -> buildPropConfigFieldByCacheKey(entityNumber, fieldProp.getValueKey(), fieldProp.getProp(), fieldProp.getEntryProp(), SINGLE_CACHE_KEY_DETAIL));
        } else if (StringUtils.equals(cacheKey, PRE_CACHE_KEY_FULL)) {
            itemList = EntityFieldDealUtils.initComboFullFieldVal(entityNumber,
                    fieldProp -> buildPropConfigFieldByCacheKey(entityNumber, fieldProp.getValueKey(), fieldProp.getProp(), fieldProp.getEntryProp(), PRE_CACHE_KEY_FULL_DETAIL));
        } else if (StringUtils.equals(cacheKey, PRE_CACHE_KEY_PICTURE)) {
            itemList = EntityFieldDealUtils.getComboPictureVal(entityNumber, this::buildPicSceneCache);
        } else if (StringUtils.equals(cacheKey, PRE_CACHE_KEY_ATTACHMENT)) {
            itemList = EntityFieldDealUtils.getComboAttachmentVal(entityNumber, this::buildAttachmentFieldSceneCache);
        } else if (StringUtils.equals(cacheKey, PRE_CACHE_KEY_ATTACHMENT_AP)) {
            itemList = EntityFieldDealUtils.getComboAttachmentApVal(entityNumber, this::buildAttachmentSceneCache);
        }
        // The list is cached even when empty, so the next call for the same prefix and entity
        // deserializes it instead of loading again.
        formView.getPageCache().put(relCacheKey, SerializationUtils.toJsonString(itemList));
        return itemList;
    }

    private void buildPicSceneCache(String valueKey, PictureProp prop) {
        FileImportSubSceneBo fileImportSubSceneBo = new FileImportSubSceneBo();
        // A picture field always allows one file, marked for single update, and no format
        // restriction is set.
        fileImportSubSceneBo.setNum(1);
        fileImportSubSceneBo.setSize(prop.getMaxImgSize());
        fileImportSubSceneBo.setSingleUpdate(true);
        fileImportSubSceneBo.setSpecialIde(prop.getName());
        formView.getPageCache().put(buildCacheKey(PRE_CACHE_KEY_PICTURE_DETAIL, valueKey), SerializationUtils.toJsonString(fileImportSubSceneBo));
    }

    private void buildAttachmentFieldSceneCache(String valueKey, AttachmentProp prop) {
        FileImportSubSceneBo fileImportSubSceneBo = new FileImportSubSceneBo();
        fileImportSubSceneBo.setNum(prop.getMaxAtmCount());
        fileImportSubSceneBo.setSize(prop.getMaxAtmSize());
        fileImportSubSceneBo.setFormat(prop.getExtendName());
        // Inverts the duplicate-name check: a field that checks duplicate file names gets
        // supportSame false.
        fileImportSubSceneBo.setSupportSame(!prop.getCheckDuplicateFileName());
        fileImportSubSceneBo.setSpecialIde(prop.getName());
        formView.getPageCache().put(buildCacheKey(PRE_CACHE_KEY_ATTACHMENT_DETAIL, valueKey), SerializationUtils.toJsonString(fileImportSubSceneBo));
    }

    private void buildAttachmentSceneCache(String valueKey, AttachmentPanelAp prop) {
        FileImportSubSceneBo fileImportSubSceneBo = new FileImportSubSceneBo();
        fileImportSubSceneBo.setNum(prop.getMaxAtmCount());
        fileImportSubSceneBo.setSize(prop.getMaxAtmSize());
        fileImportSubSceneBo.setFormat(prop.getExtendName());
        fileImportSubSceneBo.setSupportSame(!prop.getCheckDuplicateFileName());
        // An attachment panel is identified by its control key, while fields above use the
        // property name.
        fileImportSubSceneBo.setSpecialIde(prop.getKey());
        formView.getPageCache().put(buildCacheKey(PRE_CACHE_KEY_ATTACHMENT_AP_DETAIL, valueKey), SerializationUtils.toJsonString(fileImportSubSceneBo));
    }

    private void buildPropConfigFieldByCacheKey(String entityNumber, String valueKey, IDataEntityProperty prop, IDataEntityProperty entryProp, String cacheKeyDetail) {
        // Sub-entry properties get no detail record; base-data properties get up to three records;
        // every other property gets one.
        if (prop instanceof SubEntryProp) {
            // 单据体
        } else if (prop instanceof BasedataProp) {
            // When the field sits inside an entry, that entry's display name becomes the prefix of
            // the shown column name.
            buildBaseDataPropBo(cacheKeyDetail, valueKey, (BasedataProp) prop, entityNumber, entryProp != null ? entryProp.getDisplayName().getLocaleValue() : null);
        } else {
            buildOtherProTypeFieldCache(entityNumber, valueKey, prop, cacheKeyDetail, entryProp != null ? entryProp.getDisplayName().getLocaleValue() : null);
        }

    }

    private void buildOtherProTypeFieldCache(String entityNumber, String valueKey, IDataEntityProperty prop, String cacheKeyDetail, String prefixDisplayName) {
        FileImportConfigCommonFieldBo fileImportConfigCommonFieldBo = new FileImportConfigCommonFieldBo();
        fileImportConfigCommonFieldBo.setShowColNumber(prop.getName());
        String showColName = EntityFieldDealUtils.getPropDisplayName(prop);
        if (StringUtils.isNotEmpty(prefixDisplayName)) {
            // Example: entry "Education" and field "School" give the shown name
            // "Education.School".
            showColName = prefixDisplayName + "." + showColName;
        }
        fileImportConfigCommonFieldBo.setShowColName(showColName);
        fileImportConfigCommonFieldBo.setShowColEntity(entityNumber);
        formView.getPageCache().put(buildCacheKey(cacheKeyDetail, valueKey), SerializationUtils.toJsonString(fileImportConfigCommonFieldBo));
    }


    /**
     * Writes up to three records for one base-data field, keyed by valueKey plus ".id", plus the
     * number property and plus the display property; no record is stored under the bare valueKey.
     */
    private void buildBaseDataPropBo(String cachePre, String valueKey, BasedataProp prop, String entityNumber, String prefixDisplayName) {
        String showColName = EntityFieldDealUtils.getPropDisplayName(prop);
        if (StringUtils.isNotEmpty(prefixDisplayName)) {
            showColName = prefixDisplayName + "." + showColName;
        }
        //基础资料字段id
        StringBuilder valueId = new StringBuilder(valueKey).append(".").append("id");
        FileImportConfigCommonFieldBo fileImportConfigCommonFieldBoId = new FileImportConfigCommonFieldBo();
        fileImportConfigCommonFieldBoId.setShowColNumber(prop.getName());
        // The id record appends "id" with no dot, so a field shown as "Dept" becomes "Deptid", and
        // its column number is the plain property name.
        fileImportConfigCommonFieldBoId.setShowColName(new StringBuilder(showColName).append("id").toString());
        fileImportConfigCommonFieldBoId.setShowColEntity(entityNumber);
        formView.getPageCache().put(buildCacheKey(cachePre, valueId.toString()), SerializationUtils.toJsonString(fileImportConfigCommonFieldBoId));

        //基础资料编号字段
        if (StringUtils.isNotEmpty(prop.getNumberProp())) {
            // The key segment uses the number property object's name when it exists, else the
            // numberProp string. Example: valueKey "org", numberProp "number", no object: key and
            // column number "org.number", shown name "Dept.number".
            StringBuilder valueNumber = new StringBuilder(valueKey).append(".").append(prop.getNumbProp() == null ? prop.getNumberProp() : prop.getNumbProp().getName());
            FileImportConfigCommonFieldBo fileImportConfigCommonFieldBoNumber = new FileImportConfigCommonFieldBo();
            fileImportConfigCommonFieldBoNumber.setShowColNumber(valueNumber.toString());
            String dName = prop.getNumbProp() == null ? prop.getNumberProp() : prop.getNumbProp().getDisplayName().toString();
            fileImportConfigCommonFieldBoNumber.setShowColName(new StringBuilder(showColName).append(".").append(dName).toString());
            fileImportConfigCommonFieldBoNumber.setShowColEntity(entityNumber);
            formView.getPageCache().put(buildCacheKey(cachePre, valueNumber.toString()), SerializationUtils.toJsonString(fileImportConfigCommonFieldBoNumber));
        }

        //基础资料名称字段
        if (StringUtils.isNotEmpty(prop.getDisplayProp())) {
            // Unlike the number record, the key segment here always comes from the displayProp
            // string; only the shown name prefers the display property object's display name.
            StringBuilder valueName = new StringBuilder(valueKey).append(".").append(prop.getDisplayProp());
            FileImportConfigCommonFieldBo fileImportConfigCommonFieldBoName = new FileImportConfigCommonFieldBo();
            fileImportConfigCommonFieldBoName.setShowColNumber(valueName.toString());
            String dName = prop.getDispProp() == null ? prop.getDisplayProp() : prop.getDispProp().getDisplayName().toString();
            fileImportConfigCommonFieldBoName.setShowColName(new StringBuilder(showColName).append(".").append(dName).toString());
            fileImportConfigCommonFieldBoName.setShowColEntity(entityNumber);
            formView.getPageCache().put(buildCacheKey(cachePre, valueName.toString()), SerializationUtils.toJsonString(fileImportConfigCommonFieldBoName));
        }
    }

    /**
     * 获取所有的实体编码
     *
     * @return Set<String>
     */
    private Set<String> getAllEntityNumberList() {
        Set<String> entitySet = new HashSet<>(16);
        // The main entity's id field is read as a string and used directly as the entity number;
        // when it is empty the set stays empty and every all-entity getter yields an empty list.
        String mainEntityNumber = formView.getModel().getDataEntity().getString("mainentity.id");
        if (StringUtils.isEmpty(mainEntityNumber)) {
            return entitySet;
        }
        entitySet.add(mainEntityNumber);
        // Rows without a target entity number are skipped; the set drops duplicates, so an entity
        // listed twice, or equal to the main entity, is loaded once.
        DynamicObjectCollection treeEntry = formView.getModel().getEntryEntity("treeentryentity");
        if (CollectionUtils.isEmpty(treeEntry)) {
            return entitySet;
        }
        treeEntry.forEach(entry -> {
            String entryNumber = entry.getString("targetentity.number");
            if (StringUtils.isNotEmpty(entryNumber)) {
                entitySet.add(entryNumber);
            }
        });


        return entitySet;
    }


}
