// Stand-in for the kd.bos host: an operation being run on a page
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public abstract class AbstractOperate {
    private final String operateKey, operateType;
    private final OperateOption option = OperateOption.create();

    protected AbstractOperate(String operateKey, String operateType) { this.operateKey = operateKey; this.operateType = operateType; }
    public String getOperateKey() { return operateKey; }
    public String getOperateType() { return operateType; }
    public OperateOption getOption() { return option; }
}
