// Stand-in for the kd.bos host: an operation of a form page
package kd.bos.form.operate;

public class FormOperate extends AbstractOperate {
    public FormOperate(String operateKey) { super(operateKey); }
}
