// Stand-in for the kd.bos host: show parameter of a list page (listed entity, F7 flags, filters)
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private boolean multiSelect, lookUp;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();

    public ListShowParameter() { setFormId("bos_list"); }
    public String getBillFormId() { return billFormId; }
    public void setBillFormId(String billFormId) { this.billFormId = billFormId; }
    public boolean isMultiSelect() { return multiSelect; }
    public void setMultiSelect(boolean multiSelect) { this.multiSelect = multiSelect; }
    public boolean isLookUp() { return lookUp; }
    public void setLookUp(boolean lookUp) { this.lookUp = lookUp; }
    /**
     * These three setters drop their argument in this stub, while the real list show parameter
     * keeps these flags for the list it opens.
     */
    public void setHasRight(boolean hasRight) { }
    public void setShowApproved(boolean showApproved) { }
    public void setShowUsed(boolean showUsed) { }
    public ListFilterParameter getListFilterParameter() { return listFilterParameter; }
    public void setListFilterParameter(ListFilterParameter p) { this.listFilterParameter = p == null ? new ListFilterParameter() : p; }
}
