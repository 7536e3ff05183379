/*
 * Handler of the upload wizard's startimport operation (hrcc_fileimporttaskop): runs the import of
 * the saved task with the scene and the files the wizard put into the operation's option.
 */
package kd.hdtc.hrcc.business.domain.fileimport.op;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.OperationHandler;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.domain.fileimport.impl.FileImportExecuteService;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportAttachmentInfo;

/**
 * 开始导入操作
 */
public class FileImportStartOpHandler extends OperationHandler {

    private final FileImportExecuteService fileImportExecuteService = ServiceFactory.getService(FileImportExecuteService.class);

    @Override
    public void execute(DynamicObject dataEntity, OperateOption option) {
        List<FileImportAttachmentInfo> files =
                JSONArray.parseArray(option.getVariableValue("allZipFileInfoList"), FileImportAttachmentInfo.class);
        fileImportExecuteService.startImport(dataEntity.getLong("id"), Long.parseLong(option.getVariableValue("selectscene")),
                files == null ? new ArrayList<FileImportAttachmentInfo>(0) : files);
    }
}
