// Stand-in for the kd.bos host: show parameter of a bill page with its primary key
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private Object pkId;

    public void setPkId(Object pkId) { this.pkId = pkId; }
    public Object getPkId() { return pkId; }
}
