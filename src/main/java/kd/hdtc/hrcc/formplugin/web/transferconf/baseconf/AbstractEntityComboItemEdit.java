/*
 * Form-plugin base class that fills a combo control with the field keys of a business entity, read
 * from that entity's metadata. Before binding, it takes the entity key from the "number" field,
 * copies it into "bizentity", and loads the combo named by getFieldNumberKey. Later changes to
 * "bizentity" rebuild the list and pass it to the subclass through setFieldNumberComboItem. The
 * list comes from walking the entity's properties and recursing into entries; system fields and
 * any field that fails the subclass's isValidAttProp are dropped, and EntityFieldUtils builds the
 * items themselves.
 */
package kd.hdtc.hrcc.formplugin.web.transferconf.baseconf;

import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.hdtc.hrcc.business.common.utils.EntityFieldUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;
import kd.hdtc.hrdbs.formplugin.web.HDTCDataBaseEdit;

public abstract class AbstractEntityComboItemEdit extends HDTCDataBaseEdit {

    /**
     * System audit and master keys that are never offered, at the top level or inside any entry.
     */
    protected static final ImmutableSet<String> excludedFieldSet = ImmutableSet.of("creator", "modifier", "createtime",
            "modifytime", "masterid", "disabler", "disabledate");

    @Override
    public void beforeBindData(EventObject e) {
        String entityNum = this.getModel().getDataEntity(true).getString("number");
        if (StringUtils.isNotEmpty(entityNum)) {
            // Both this call and the "number" write inside buildEntityFieldComboItemList change
            // the model.
            getModel().setValue("bizentity", entityNum);
            List<ComboItem> comboItems = buildEntityFieldComboItemList(entityNum);
            String fieldNumberKey = getFieldNumberKey();
            if (StringUtils.isNotEmpty(fieldNumberKey)) {
                ComboEdit fieldNumberComboEdit = this.getControl(fieldNumberKey);
                // The combo is filled here only when a subclass names a control key; the base
                // class returns null, which skips this step.
                fieldNumberComboEdit.setComboItems(comboItems);
            }
            // Clears the changed flag set by the writes above, so a form that was only opened is
            // not treated as edited.
            getModel().setDataChanged(false);
        }
    }

    /**
     * 实体带下拉选内容的编码字段
     */
    protected String getFieldNumberKey() {
        return null;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        if (StringUtils.equals(propertyName, "bizentity")) {
            // Only the first change entry is read; the new value is a data object whose "number"
            // holds the chosen entity key.
            DynamicObject bizDyn = (DynamicObject)e.getChangeSet()[0].getNewValue();
            if (bizDyn == null){
                // A cleared entity empties the combo and the selected field, so no field from the
                // previous entity stays selected.
                setFieldNumberComboItem(null);
                getModel().setValue(getFieldNumberKey(),null);
                return;
            }
            if (StringUtils.isEmpty(bizDyn.getString("number"))){
                // A selection with no key leaves the current items unchanged.
                return;
            }
            String entityNumber = bizDyn.getString("number");
            List<ComboItem> comboItems = buildEntityFieldComboItemList(entityNumber);
            setFieldNumberComboItem(comboItems);
        }
    }

    abstract void setFieldNumberComboItem(List<ComboItem> comboItems);

    protected List<ComboItem> buildEntityFieldComboItemList(String entityNumber) {
        // An empty key returns this empty list, and "number" is not written.
        List<ComboItem> comboItems = new ArrayList<>(10);
        if (StringUtils.isEmpty(entityNumber)) {
            return comboItems;
        }
        // Keeps "number" in step with the entity being listed, so the next beforeBindData reloads
        // the same entity.
        getModel().setValue("number",entityNumber);
        MainEntityType mainEntityType = MetadataUtils.getMainEntityType(entityNumber);
        DataEntityPropertyCollection properties = mainEntityType.getProperties();
        List<? extends IDataEntityProperty> propList = filterPropExcludeType(properties);
        propList.forEach(pro -> {
            if (pro instanceof EntryProp) {
                EntryProp entryPro = (EntryProp)pro;
                // An entry's display name and key become the prefix for every field found inside
                // it.
                buildEntryComboItems(comboItems, entryPro, entryPro.getDisplayName().getLocaleValue(),
                        entryPro.getName());
            } else if (pro instanceof BasedataProp) {
                BasedataProp basedataProp = (BasedataProp)pro;
                // A null entry marks this data field as a header field.
                EntityFieldUtils.buildBaseDataPropItemList(comboItems, basedataProp, null,
                        basedataProp.getDisplayName().getLocaleValue(), basedataProp.getName());
            } else {
                // The field key is passed with null prefixes, because a header field has no
                // enclosing entry.
                EntityFieldUtils.buildOtherTypeComboItemList(comboItems, pro, pro.getName(), null, null);
            }
        });
        return comboItems;
    }

    protected void buildEntryComboItems(List<ComboItem> comboItems, EntryProp entryPro, String prefixDisplayName,
            String prefixValue) {
        List<? extends IDataEntityProperty> entryProps = filterPropExcludeType(entryPro.getItemType().getProperties());
        for (IDataEntityProperty entryProperty : entryProps) {
            if (entryProperty instanceof EntryProp) {
                EntryProp subEntryPro = (EntryProp)entryProperty;
                // Prefixes grow with each nesting level, for example "entryA" plus "subB" gives
                // "entryA.subB"; display names are joined the same way.
                String newPrefixValue = prefixValue + "." + subEntryPro.getName();
                String newPrefixDisplayName = prefixDisplayName + "." + subEntryPro.getDisplayName().getLocaleValue();
                buildEntryComboItems(comboItems, subEntryPro, newPrefixDisplayName, newPrefixValue);
            } else if (entryProperty instanceof BasedataProp) {
                BasedataProp basedataProp = (BasedataProp)entryProperty;
                // Passes the enclosing entry along with the prefixes.
                EntityFieldUtils.buildBaseDataPropItemList(comboItems, basedataProp, entryPro, prefixDisplayName,
                        prefixValue);
            } else {
                EntityFieldUtils.buildOtherTypeComboItemList(comboItems, entryProperty, entryProperty.getName(),
                        prefixDisplayName, prefixValue);
            }
        }
    }

    private List<? extends IDataEntityProperty> filterPropExcludeType(DataEntityPropertyCollection properties) {
        // Drops keys ending in "_id" (for example "org_id"), "pid" and the set above, then applies
        // the subclass rule to whatever remains.
        return properties.stream().filter(pro -> !pro.getName().endsWith("_id"))
                .filter(pro -> !StringUtils.equals(pro.getName(), "pid")).filter(pro -> !excludedFieldSet.contains(pro.getName()))
                .filter(this::isValidAttProp).collect(Collectors.toList());
    }

    protected abstract boolean isValidAttProp(IDataEntityProperty pro);
}
