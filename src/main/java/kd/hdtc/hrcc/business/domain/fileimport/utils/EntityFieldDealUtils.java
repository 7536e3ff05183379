/*
 * Reads an entity's metadata into combo items for the import config page. Field values are
 * dotted paths inside the entity: "number", "entry.field", and for a base-data field
 * "<key>.id", "<key>.<numberProp>", "<key>.<displayProp>". The lists that the page merges over
 * several entities (full field list, picture, attachment, attachment panel) prefix the path with
 * the entity number, e.g. "hrcc_person.org.number"; the single-entity list does not.
 */
package kd.hdtc.hrcc.business.domain.fileimport.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.form.field.ComboItem;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.hdtc.hrcc.business.common.utils.EntityFieldUtils;
import kd.hdtc.hrcc.business.domain.fileimport.model.EntityFieldPropBo;
import kd.hdtc.hrdbs.common.util.StringUtils;

/**
 * 实体字段处理工具
 */
public class EntityFieldDealUtils {

    /**
     * 单个实体的字段（关联字段用），取值不带实体编码
     */
    public static List<ComboItem> initComboFieldVal(String entityNumber, Consumer<EntityFieldPropBo> consumer) {
        List<ComboItem> items = new ArrayList<>(10);
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        // With no prefix and no caption, top-level value keys are bare field names and captions
        // are field names only; an entry's children come out as "entry.field".
        buildFieldItems(items, mainEntityType, null, null, null, consumer);
        return items;
    }

    /**
     * 全部字段（关键字段、展示字段用），取值带实体编码前缀
     */
    public static List<ComboItem> initComboFullFieldVal(String entityNumber, Consumer<EntityFieldPropBo> consumer) {
        List<ComboItem> items = new ArrayList<>(10);
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        // The entity number becomes the value prefix and the entity's display name the caption
        // prefix, so every value key handed on starts with the entity number and a dot.
        buildFieldItems(items, mainEntityType, null, entityNumber, getEntityDisplayName(mainEntityType), consumer);
        return items;
    }

    /**
     * 图片字段
     */
    public static List<ComboItem> getComboPictureVal(String entityNumber, BiConsumer<String, PictureProp> consumer) {
        List<ComboItem> items = new ArrayList<>(10);
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        // Only PictureProp fields are listed, including those inside entries at any depth, each
        // with the entity number prefix.
        buildFileItems(items, mainEntityType, entityNumber, getEntityDisplayName(mainEntityType), PictureProp.class, consumer);
        return items;
    }

    /**
     * 附件字段
     */
    public static List<ComboItem> getComboAttachmentVal(String entityNumber, BiConsumer<String, AttachmentProp> consumer) {
        List<ComboItem> items = new ArrayList<>(10);
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        // Same walk as pictures but matching AttachmentProp; buildFieldItems skips these fields,
        // so they only appear in this list.
        buildFileItems(items, mainEntityType, entityNumber, getEntityDisplayName(mainEntityType), AttachmentProp.class, consumer);
        return items;
    }

    /**
     * 附件面板（表单布局中的顶层附件面板）
     */
    public static List<ComboItem> getComboAttachmentApVal(String entityNumber, BiConsumer<String, AttachmentPanelAp> consumer) {
        List<ComboItem> items = new ArrayList<>(10);
        String entityDisplayName = getEntityDisplayName(EntityMetadataCache.getDataEntityType(entityNumber));
        // Panels come from the runtime form metadata rather than the entity type, and only the
        // form's direct items are checked, so a panel nested inside another control is not listed.
        FormMetadata formMeta =
                (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(entityNumber, MetaCategory.Form), MetaCategory.Form);
        for (ControlAp<?> controlAp : formMeta.getItems()) {
            if (controlAp instanceof AttachmentPanelAp) {
                String valueKey = entityNumber + "." + controlAp.getKey();
                // The caption uses the control key, not a display name, after the entity's display
                // name.
                items.add(new ComboItem(new LocaleString(entityDisplayName + "." + controlAp.getKey()), valueKey));
                consumer.accept(valueKey, (AttachmentPanelAp) controlAp);
            }
        }
        return items;
    }

    /**
     * 字段名称，没有名称时取标识
     */
    public static String getPropDisplayName(IDataEntityProperty prop) {
        // Falls back to the property name when there is no display name or when its locale value
        // is empty.
        LocaleString displayName = prop.getDisplayName();
        if (displayName == null || StringUtils.isEmpty(displayName.getLocaleValue())) {
            return prop.getName();
        }
        return displayName.getLocaleValue();
    }

    /**
     * 字段路径的展示名称，如 org.number 为“部门.编码”；无法解析时返回 null
     *
     * @param mainEntityType 实体
     * @param fieldNumber    实体内的字段路径
     * @param entryProp      路径所在分录，表头为 null
     * @return 名称
     */
    public static String getFieldPropDisplayName(MainEntityType mainEntityType, String fieldNumber, IDataEntityProperty entryProp) {
        // Resolves the path one segment at a time, splitting at the first dot and looking the key
        // up in the entry row type, or in the main type when entryProp is not an entry. An entry
        // segment recurses into the rest, and a base-data segment accepts only id, its number prop
        // or its display prop. Example: "entry.field" gives "Entry.Field", while
        // "org.parent.number" leaves the sub key "parent.number", which matches nothing and gives
        // null.
        if (mainEntityType == null || StringUtils.isEmpty(fieldNumber)) {
            return null;
        }
        DynamicObjectType parentType = entryProp instanceof EntryProp
                ? ((EntryProp) entryProp).getDynamicCollectionItemPropertyType() : mainEntityType;
        int dotIdx = fieldNumber.indexOf('.');
        String key = dotIdx < 0 ? fieldNumber : fieldNumber.substring(0, dotIdx);
        IDataEntityProperty prop = parentType.getProperty(key);
        if (prop == null) {
            return null;
        }
        String displayName = getPropDisplayName(prop);
        if (dotIdx < 0) {
            return displayName;
        }
        String subKey = fieldNumber.substring(dotIdx + 1);
        if (prop instanceof EntryProp) {
            String subName = getFieldPropDisplayName(mainEntityType, subKey, prop);
            // A failure anywhere deeper makes the whole name null, not a partial caption.
            return subName == null ? null : displayName + "." + subName;
        }
        // A dotted path under a plain field cannot be resolved, so it gives null.
        if (!(prop instanceof BasedataProp)) {
            return null;
        }
        // 基础资料的名称与配置页展示字段名称一致
        BasedataProp basedataProp = (BasedataProp) prop;
        if ("id".equals(subKey)) {
            // No dot is inserted here, so a field shown as "Org" becomes "Orgid".
            return displayName + "id";
        } else if (subKey.equals(basedataProp.getNumberProp())) {
            IDataEntityProperty numbProp = basedataProp.getNumbProp();
            // When the number property's metadata is missing, the raw sub key stands in for its
            // name.
            return displayName + "." + (numbProp == null ? subKey : numbProp.getDisplayName().toString());
        } else if (subKey.equals(basedataProp.getDisplayProp())) {
            IDataEntityProperty dispProp = basedataProp.getDispProp();
            return displayName + "." + (dispProp == null ? subKey : dispProp.getDisplayName().toString());
        }
        // Any other base-data sub field, even one that exists on the referenced type, is not
        // resolved.
        return null;
    }

    /**
     * 递归分录，基础资料字段生成 id、编码、名称三项，其余字段一项；每个字段回调一次
     */
    private static void buildFieldItems(List<ComboItem> items, DynamicObjectType parentType, EntryProp entryProp,
            String prefixValue, String prefixDisplayName, Consumer<EntityFieldPropBo> consumer) {
        for (IDataEntityProperty prop : parentType.getProperties()) {
            // && binds tighter than ||, so the isRefId test applies only to LongProp.
            // Multi-base-data and attachment fields are skipped whatever their other traits.
            if (prop instanceof LongProp && ((LongProp) prop).isRefId() || prop instanceof MulBasedataProp
                    || prop instanceof AttachmentProp) {
                continue;
            }
            String valueKey = join(prefixValue, prop.getName());
            String caption = join(prefixDisplayName, getPropDisplayName(prop));
            // An entry gets no item and no callback of its own. Its children are listed with the
            // entry's value and caption as prefix and with the entry as entryProp.
            if (prop instanceof EntryProp) {
                buildFieldItems(items, ((EntryProp) prop).getDynamicCollectionItemPropertyType(), (EntryProp) prop,
                        valueKey, caption, consumer);
                continue;
            }
            if (prop instanceof BasedataProp) {
                // Building the base-data items is left to EntityFieldUtils, which receives this
                // field's caption and value key.
                EntityFieldUtils.buildBaseDataPropItemList(items, (BasedataProp) prop, null, caption, valueKey);
            } else {
                items.add(new ComboItem(new LocaleString(caption), valueKey));
            }
            EntityFieldPropBo entityFieldPropBo = new EntityFieldPropBo();
            entityFieldPropBo.setValueKey(valueKey);
            entityFieldPropBo.setProp(prop);
            entityFieldPropBo.setEntryProp(entryProp);
            // One callback per listed field, after its items are added, whether that field
            // produced one item or several.
            consumer.accept(entityFieldPropBo);
        }
    }

    /**
     * 递归分录，收集指定类型的附件/图片字段
     */
    private static <T extends IDataEntityProperty> void buildFileItems(List<ComboItem> items, DynamicObjectType parentType,
            String prefixValue, String prefixDisplayName, Class<T> propClass, BiConsumer<String, T> consumer) {
        // No field types are skipped here. Entries are checked first, so an entry is always
        // recursed into rather than matched against propClass.
        for (IDataEntityProperty prop : parentType.getProperties()) {
            String valueKey = join(prefixValue, prop.getName());
            String caption = join(prefixDisplayName, getPropDisplayName(prop));
            if (prop instanceof EntryProp) {
                buildFileItems(items, ((EntryProp) prop).getDynamicCollectionItemPropertyType(), valueKey, caption,
                        propClass, consumer);
            } else if (propClass.isInstance(prop)) {
                items.add(new ComboItem(new LocaleString(caption), valueKey));
                consumer.accept(valueKey, propClass.cast(prop));
            }
        }
    }

    private static String getEntityDisplayName(MainEntityType mainEntityType) {
        LocaleString displayName = mainEntityType.getDisplayName();
        // Unlike getPropDisplayName, an empty locale value is kept here; only a missing name or a
        // null value falls back to the entity number.
        return displayName == null || displayName.getLocaleValue() == null ? mainEntityType.getName() : displayName.getLocaleValue();
    }

    private static String join(String prefix, String name) {
        // A null prefix returns the name alone, which keeps single-entity keys bare; for example,
        // join("hrcc_person", "org") gives "hrcc_person.org".
        return prefix == null ? name : prefix + "." + name;
    }
}
