/*
 * Builds combo items (value = field path, caption = display path) for the fields of an entity.
 * A base-data field gives three items: its id, its number property and its display property.
 */
package kd.hdtc.hrcc.business.common.utils;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.field.ComboItem;
import kd.hdtc.hrcc.business.domain.fileimport.utils.EntityFieldDealUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;

/**
 * 实体字段下拉项工具
 */
public class EntityFieldUtils {

    /**
     * 基础资料字段：前缀.id、前缀.编码属性、前缀.名称属性
     *
     * @param items             下拉项
     * @param prop              基础资料字段
     * @param entryProp         所在分录，表头字段为 null（此时前缀即字段本身）
     * @param prefixDisplayName 前缀名称
     * @param prefixValue       前缀标识
     */
    public static void buildBaseDataPropItemList(List<ComboItem> items, BasedataProp prop, EntryProp entryProp,
            String prefixDisplayName, String prefixValue) {
        String value = prefixValue;
        String caption = prefixDisplayName;
        // 分录字段的前缀是分录路径，需拼上字段本身
        if (entryProp != null) {
            value = prefixValue + "." + prop.getName();
            caption = prefixDisplayName + "." + EntityFieldDealUtils.getPropDisplayName(prop);
        }
        addItem(items, caption + ".id", value + ".id");
        if (StringUtils.isNotEmpty(prop.getNumberProp())) {
            IDataEntityProperty numbProp = prop.getNumbProp();
            addItem(items, caption + "." + (numbProp == null ? prop.getNumberProp() : EntityFieldDealUtils.getPropDisplayName(numbProp)),
                    value + "." + prop.getNumberProp());
        }
        if (StringUtils.isNotEmpty(prop.getDisplayProp())) {
            IDataEntityProperty dispProp = prop.getDispProp();
            addItem(items, caption + "." + (dispProp == null ? prop.getDisplayProp() : EntityFieldDealUtils.getPropDisplayName(dispProp)),
                    value + "." + prop.getDisplayProp());
        }
    }

    /**
     * 其他字段：[前缀.]字段
     *
     * @param items             下拉项
     * @param prop              字段
     * @param propName          字段标识
     * @param prefixDisplayName 前缀名称，可为 null
     * @param prefixValue       前缀标识，可为 null
     */
    public static void buildOtherTypeComboItemList(List<ComboItem> items, IDataEntityProperty prop, String propName,
            String prefixDisplayName, String prefixValue) {
        String displayName = EntityFieldDealUtils.getPropDisplayName(prop);
        addItem(items, prefixDisplayName == null ? displayName : prefixDisplayName + "." + displayName,
                prefixValue == null ? propName : prefixValue + "." + propName);
    }

    private static void addItem(List<ComboItem> items, String caption, String value) {
        items.add(new ComboItem(new LocaleString(caption), value));
    }
}
