/*
 * How a set item opens its business entity: open type, form ids and filters. Kept as JSON in
 * hrcc_setitem.filterconfig.
 */
package kd.hdtc.hrcc.common.model;

import java.io.Serializable;
import java.util.List;

/**
 * 实体打开参数
 */
public class EntityOpenParam implements Serializable {

    /**
     * Kept at 1L. Changing it makes instances written earlier by Java serialization fail to
     * deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 打开方式：list 列表，bill 单据
     */
    private String openType;

    /**
     * A plain string, not the platform ShowType enum; this class converts nothing.
     */
    private String showType;

    /**
     * This class holds three form identifiers side by side and does not check them against
     * openType or against each other.
     */
    private String formId;

    private String showBillFormId;

    private String billFormId;

    /**
     * 过滤条件（平台 FilterCondition 的 JSON）
     */
    private String filterConfigJsonStr;

    /**
     * Structured preset filters, kept apart from filterConfigJsonStr. The setter and getter pass
     * the same list reference, so changes a caller makes to that list also show here.
     */
    private List<SetItemFilterParam> filterParamList;

    public String getOpenType() {
        return openType;
    }

    public void setOpenType(String openType) {
        this.openType = openType;
    }

    public String getShowType() {
        return showType;
    }

    public void setShowType(String showType) {
        this.showType = showType;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getShowBillFormId() {
        return showBillFormId;
    }

    public void setShowBillFormId(String showBillFormId) {
        this.showBillFormId = showBillFormId;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public String getFilterConfigJsonStr() {
        return filterConfigJsonStr;
    }

    public void setFilterConfigJsonStr(String filterConfigJsonStr) {
        this.filterConfigJsonStr = filterConfigJsonStr;
    }

    public List<SetItemFilterParam> getFilterParamList() {
        return filterParamList;
    }

    public void setFilterParamList(List<SetItemFilterParam> filterParamList) {
        this.filterParamList = filterParamList;
    }
}
