/*
 * Edit plugin that fills the "keyfields" combo with the chosen business entity's fields. Because
 * entries are rejected, only header fields are listed. On save, "name" is set to the display name
 * of the entity referenced by "bizentity".
 */
package kd.hdtc.hrcc.formplugin.web.transferconf.baseconf;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;

public class RelBaseEntityKeyFieldEditPlugin extends AbstractEntityComboItemEdit {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        AbstractOperate op = (AbstractOperate)args.getSource();
        String operateKey = op.getOperateKey();
        if (StringUtils.equals("save", operateKey)){
            DynamicObject dyn = getModel().getDataEntity(true);
            // The dotted path reads "number" through the "bizentity" data reference.
            MainEntityType bizEntityType = MetadataUtils.getMainEntityType(dyn.getString("bizentity.number"));
            getModel().setValue("name",bizEntityType.getDisplayName().getLocaleValue());
        }
    }

    @Override
    void setFieldNumberComboItem(List<ComboItem> comboItems) {
        ComboEdit keyFieldEdit = this.getControl("keyfields");
        keyFieldEdit.setComboItems(comboItems);
    }

    @Override
    public boolean isValidAttProp(IDataEntityProperty pro) {
        // Rejecting entries means the entry recursion in the base class never runs for this form;
        // multi-value data fields and fields without an alias are also left out.
        return !(pro instanceof EntryProp) && !(pro instanceof MulBasedataProp) && !StringUtils.isEmpty(pro.getAlias());
    }

    @Override
    protected String getFieldNumberKey() {
        return "keyfields";
    }
}
