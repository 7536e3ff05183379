// Stand-in for the kd.bos host: the server side of an operation, named by "handler" on the operation in the form metadata
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;

public abstract class OperationHandler {
    /** Runs after beforeDoOperation (unless cancelled) and before afterDoOperation; may add option variables. */
    public abstract void execute(DynamicObject dataEntity, OperateOption option);
}
