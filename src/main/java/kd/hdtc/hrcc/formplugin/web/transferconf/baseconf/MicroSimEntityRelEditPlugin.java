/*
 * Edit plugin for a record that links an entity field to a referenced base entity. The
 * "fieldnumber" combo offers entries plus aliased text, long and big-integer fields. On save it
 * checks that the referenced entity exists, then fills the display names "name", "fieldname" and
 * "relbaseentityname" from metadata.
 */
package kd.hdtc.hrcc.formplugin.web.transferconf.baseconf;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;

public class MicroSimEntityRelEditPlugin extends AbstractEntityComboItemEdit {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        AbstractOperate op = (AbstractOperate)args.getSource();
        String operateKey = op.getOperateKey();
        if (StringUtils.equals("save", operateKey)){
            DynamicObject relDyn = getModel().getDataEntity(true);
            String relBaseEntityNumber = relDyn.getString("relbaseentitynum");
            if (!MetadataUtils.isExist(relBaseEntityNumber)){
                // A missing entity shows the error and cancels the save before any name is filled.
                getView().showErrorNotification(ResManager.loadKDString("引用基础资料不存在，请检查！",
                        "MicroSimEntityRelEditPlugin_0", "hdtc-hrcc-formplugin"));
                args.setCancel(true);
                return;
            }
            MainEntityType relBaseEntityType = MetadataUtils.getMainEntityType(relBaseEntityNumber);
            if (relBaseEntityType == null){
                return;
            }
            // "name" takes the display name of the entity held in "number".
            MainEntityType mainEntityType = MetadataUtils.getMainEntityType(relDyn.getString("number"));
            getModel().setValue("name",mainEntityType.getDisplayName().getLocaleValue());
            getModel().setValue("fieldname",buildRelBaseEntityFieldName(relBaseEntityType,relDyn.getString("fieldnumber")));
            getModel().setValue("relbaseentityname",relBaseEntityType.getDisplayName().getLocaleValue());
        }
    }

    /**
     * Scans the header properties for a key equal to fieldNumber and searches each entry through
     * buildEntryFieldName. For example, with one entry "entryA" that holds "fieldX", searching
     * "fieldX" yields "entryA.fieldX". A null type returns null.
     */
    private String buildRelBaseEntityFieldName(MainEntityType relBaseEntityType, String fieldNumber) {
        if (relBaseEntityType == null){
            return null;
        }
        StringBuilder fieldNameSb = new StringBuilder();
        DataEntityPropertyCollection properties = relBaseEntityType.getProperties();
        for (IDataEntityProperty property : properties) {
            String proName = property.getName();
            if (StringUtils.equals(proName, fieldNumber)){
                fieldNameSb.append(proName);
                // The scan goes on after a match, so every later entry is still searched.
                continue;
            }
            if (property instanceof EntryProp){
                buildEntryFieldName(fieldNameSb,property,fieldNumber);
            }
        }
        return fieldNameSb.toString();
    }

    private void buildEntryFieldName(StringBuilder fieldNameSb,IDataEntityProperty pro , String fieldNumber) {
        EntryProp entryPro = (EntryProp)pro;
        DataEntityPropertyCollection properties = entryPro.getItemType().getProperties();
        // Each entry visited adds its key and a dot before its children are searched, at every
        // depth; an entry whose subtree holds no match takes its prefix back off below.
        int prefixStart = fieldNameSb.length();
        fieldNameSb.append(entryPro.getName()).append(".");
        for (IDataEntityProperty entryProperty : properties) {
            String proName = entryProperty.getName();
            if (StringUtils.equals(proName, fieldNumber)){
                fieldNameSb.append(proName);
                continue;
            }
            if (entryProperty instanceof EntryProp){
                buildEntryFieldName(fieldNameSb,entryProperty,fieldNumber);
            }
        }
        if (fieldNameSb.length() == prefixStart + entryPro.getName().length() + 1) {
            fieldNameSb.setLength(prefixStart);
        }
    }

    @Override
    void setFieldNumberComboItem(List<ComboItem> comboItems) {
        ComboEdit fieldNumberEdit = this.getControl("fieldnumber");
        fieldNumberEdit.setComboItems(comboItems);
    }

    @Override
    public boolean isValidAttProp(IDataEntityProperty pro) {
        // Entries are always kept so that buildEntryComboItems can walk into them.
        if (pro instanceof EntryProp) {
            return true;
        }
        // Other fields need a non-empty alias, must not be "id", must not be multi-language text,
        // and must be text, long or big-integer.
        return !StringUtils.isEmpty(pro.getAlias()) && !StringUtils.equals(pro.getName(), "id")
                && !(pro instanceof MuliLangTextProp) && (pro instanceof TextProp || pro instanceof LongProp
                || pro instanceof BigIntProp);
    }

    @Override
    protected String getFieldNumberKey() {
        return "fieldnumber";
    }
}
