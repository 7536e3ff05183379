// Stand-in for the kd.bos host: the list control of a list page (or inside a form)
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

public class BillList extends Control {
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    public ListSelectedRowCollection getSelectedRows() { return selectedRows; }
    public void setSelectedRows(ListSelectedRowCollection rows) { selectedRows = rows == null ? new ListSelectedRowCollection() : rows; }
}
