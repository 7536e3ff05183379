// Stand-in for the kd.bos host: the operation object handed to plug-ins (one per invocation)
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class DefaultEntityOperate extends FormOperate {
    public DefaultEntityOperate(String operateKey) { super(operateKey); }
}
