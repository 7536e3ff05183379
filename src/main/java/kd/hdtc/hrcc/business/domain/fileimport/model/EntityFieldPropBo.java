/*
 * One entity field handed to the callback of EntityFieldDealUtils.initComboFieldVal/initComboFullFieldVal.
 */
package kd.hdtc.hrcc.business.domain.fileimport.model;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 实体字段回调参数
 */
public class EntityFieldPropBo {

    /**
     * 下拉项取值（基础资料为其前缀）
     */
    private String valueKey;

    /**
     * The field the callback is about. buildFieldItems sets it for every listed field but never
     * for an entry, whose child fields are reported instead.
     */
    private IDataEntityProperty prop;

    /**
     * 所在分录，表头字段为 null
     */
    private IDataEntityProperty entryProp;

    public String getValueKey() {
        return valueKey;
    }

    public void setValueKey(String valueKey) {
        this.valueKey = valueKey;
    }

    public IDataEntityProperty getProp() {
        return prop;
    }

    public void setProp(IDataEntityProperty prop) {
        this.prop = prop;
    }

    public IDataEntityProperty getEntryProp() {
        return entryProp;
    }

    /**
     * Holds the innermost entry that contains the field, so a field nested two entries deep
     * carries the inner entry.
     */
    public void setEntryProp(IDataEntityProperty entryProp) {
        this.entryProp = entryProp;
    }
}
