/*
 * Handler of the task page's deletefile operation (hrcc_fileimporttaskinfo): creates the delete
 * task for the chosen success rows (successEntryPkIdList) and hands its id back as taskPkId.
 */
package kd.hdtc.hrcc.business.domain.fileimport.op;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.OperationHandler;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.domain.fileimport.impl.FileImportExecuteService;

/**
 * 删除附件操作
 */
public class FileImportDeleteFileOpHandler extends OperationHandler {

    private final FileImportExecuteService fileImportExecuteService = ServiceFactory.getService(FileImportExecuteService.class);

    @Override
    public void execute(DynamicObject dataEntity, OperateOption option) {
        long taskId = fileImportExecuteService.deleteFiles(dataEntity.getLong("id"),
                JSONArray.parseArray(option.getVariableValue("successEntryPkIdList"), Long.class));
        option.setVariableValue("taskPkId", String.valueOf(taskId));
    }
}
