/*
 * Runs a two-tab import wizard: the first tab picks a scene configuration from a list, and the
 * second collects zip archives and a mapping spreadsheet before the import starts.
 * beforeDoOperation routes each button. "save" acts as the next step on the first tab and as a
 * real save on the second. "prestep" and "closepage" are cancelled when there are unsaved changes,
 * and confirmCallBack finishes them after the user confirms. State lives in the page cache under
 * wizardTabIndex, selectscene, configscenenumber and allZipFileInfoList. The upload and remove
 * callbacks keep allZipFileInfoList in step with both attachment panels, and start import passes
 * that list on as an operation variable.
 */
package kd.hdtc.hrcc.formplugin.web.fileimport;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.domain.fileimport.IFileImportConfigDomainService;
import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImportTaskEntityService;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportAttachmentInfo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportConfigBo;
import kd.hdtc.hrcc.business.domain.fileimport.utils.FileImportUtils;
import kd.hdtc.hrcc.common.enums.FileImportTabEnum;
import kd.hdtc.hrcc.formplugin.web.fileimport.handler.FileImportDownloadTempHandler;
import kd.hdtc.hrcc.formplugin.web.utils.PageParameterUtils;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.FileUtils;
import kd.hdtc.hrdbs.common.util.ObjectUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.formplugin.web.HDTCDataBaseEdit;

/**
 * Also listens to uploads and tab selection. Tab movement comes only from doStepAction, because
 * tabSelected does nothing.
 */
public class FileImportUploadFileEditPlugin extends HDTCDataBaseEdit implements UploadListener, TabSelectListener {
    private static final Log LOG = LogFactory.getLog(FileImportUploadFileEditPlugin.class);
    /**
     * Key of the panel that holds the zip archives, as distinct from the "attachmentmapping" panel
     * that holds the mapping spreadsheet.
     */
    private static final String ATTACH_KEY = "attachmentpanelap";

    private final IFileImportConfigDomainService fileImportConfigDomainService =
            ServiceFactory.getService(IFileImportConfigDomainService.class);

    private final IFileImportTaskEntityService fileImportTaskEntityService =
            ServiceFactory.getService(IFileImportTaskEntityService.class);

    @Override
    public void registerListener(EventObject eventObject) {
        AttachmentPanel attachmentPanel = this.getView().getControl(ATTACH_KEY);
        // Both panels report to the same afterUpload and remove methods, so the shared file list
        // in the cache mixes entries from both.
        AttachmentPanel attachmentMappingPanel = this.getView().getControl("attachmentmapping");
        attachmentPanel.addUploadListener(this);
        // 映射关系表格 添加上传监听
        attachmentMappingPanel.addUploadListener(this);

        Tab tab = this.getView().getControl("tabap");
        tab.addTabSelectListener(this);
    }

    /**
     * 向导按钮逻辑处理：上一步，下一步，开始导入
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // getTabContrKey also writes curtabapidx into the operation options, so every operation
        // carries the current wizard index, even one that is cancelled later.
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        String tabContrKey = getTabContrKey(formOperate);
        if (StringUtils.equals("save", operateKey)) {
            // On the first tab these cache values may still be unset, because nextOp fills them
            // only afterwards; that save is cancelled anyway. When the save is invoked from start
            // import, both values are present.
            formOperate.getOption().setVariableValue("selectscene", getPageCache().get("selectscene"));
            formOperate.getOption().setVariableValue("configscenenumber", getPageCache().get("configscenenumber"));
            nextOp(args, formOperate, tabContrKey);
        } else if (StringUtils.equals("prestep", operateKey)) {
            // 离开第二步，数据没有进行保存时,弹出提示框
            if (StringUtils.equals(tabContrKey, FileImportTabEnum.SECOND_STEP.getTabControlKey())) {
                // The prompt appears only when leaving the second tab with model changes.
                // Otherwise the step back happens at once.
                if (getView().getModel().getDataChanged()) {
                    // 弹出提示框，确定后数据都没有了
                    showConfirm(new ConfirmCallBackListener("prestepbutton", this));
                    // Cancel and return so previous() does not run now; confirmCallBack performs
                    // the step back only if the user confirms.
                    args.setCancel(true);
                    return;
                }
            }
            // Order matters: previous() updates wizardTabIndex, and handleCtrlVisible reads it.
            // For example, moving from index 1 to 0 stores "0", which hides the previous-step and
            // start-import buttons.
            previous();
            handleCtrlVisible(getView(), "prestep");
        } else if (StringUtils.equals("closepage", operateKey)) {
            // 判断有数据修改，弹框的提示
            if (getView().getModel().getDataChanged()) {
                // 出现弹框，确认后关闭页面
                showConfirm(new ConfirmCallBackListener("closepage", this));
                // Without changes the operation is not cancelled and proceeds normally. With
                // changes, closing is deferred to the "closepage" confirmation.
                args.setCancel(true);
            }
        } else if (StringUtils.equals("startimport", operateKey)) {
            int attachmentCount = (int) getModel().getValue("attachmentcountfield");
            AttachmentPanel attachmentPanelMappingAp = this.getControl("attachmentmapping");
            // 附件数为 0 或未上传映射表格
            if (attachmentCount == 0 || CollectionUtils.isEmpty(attachmentPanelMappingAp.getAttachmentData())) {
                args.setCancel(true);
                this.getView().showErrorNotification(ResManager.loadKDString("请上传zip格式压缩包及映射表格。", "FileImportUploadFileEditPlugin_1", "hdtc-hrcc-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // name字段取编号
            this.getModel().getDataEntity(true).set("name", this.getModel().getValue("number"));

            // The start-import operation itself is not cancelled. It receives the chosen scene and
            // the cached file list as JSON, then triggers "save", which re-enters
            // beforeDoOperation on the second tab, where nextOp leaves it uncancelled.
            formOperate.getOption().setVariableValue("selectscene", getPageCache().get("selectscene"));
            formOperate.getOption().setVariableValue("allZipFileInfoList", this.getView().getPageCache().get("allZipFileInfoList"));
            this.getView().invokeOperation("save");
        } else if (StringUtils.equals("donothing_tempdownload", operateKey)) {
            new FileImportDownloadTempHandler(getView()).downloadTemplate();
        }
        // Set for every operation key, including ones handled or cancelled above.
        formOperate.getOption().setVariableValue("operationkey", operateKey);
    }

    private String getTabContrKey(FormOperate formOperate) {
        Tab tabAp = this.getControl("tabap");
        if (tabAp == null) {
            // An empty key is treated by nextOp the same as the first step.
            return "";
        }
        // The index string is the one stored by doStepAction; it is translated to the tab control
        // key through FileImportTabEnum.
        String tabIndex = this.getView().getPageCache().get("wizardTabIndex");
        formOperate.getOption().setVariableValue("curtabapidx", tabIndex);
        return FileImportTabEnum.getTabContrKeyByIdx(tabIndex);
    }

    /**
     * 下一步：判断选中，获取提示
     */
    private void nextOp(BeforeDoOperationEventArgs args, FormOperate formOperate, String tabContrKey) {
        String operateKey = formOperate.getOperateKey();

        // Only the first step advances here. On the second step "save" passes through so the
        // record is actually persisted.
        if (StringUtils.isEmpty(tabContrKey) || StringUtils.equals(tabContrKey, FileImportTabEnum.FIRST_STEP.getTabControlKey())) {
            Object primaryKeyValue = checkConfPkId();
            // With no list row selected, checkConfPkId has already shown an error, and the wizard
            // stays on the first tab.
            if (primaryKeyValue == null) {
                args.setCancel(true);
                return;
            }
            handleSceneTips(primaryKeyValue);

            // Moves forward to index 1. Passing "save" then shows the previous-step and
            // start-import buttons and hides next.
            doStepAction(this.getView(), true);
            handleCtrlVisible(this.getView(), operateKey);
            // Always cancelled on the first step, so no record is saved there; the operation only
            // switches tabs.
            args.setCancel(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // 开始导入成功后
        if (StringUtils.equals("startimport", operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            handleCtrlVisible(this.getView(), "startimport");

            // 关闭页面，打开状态页面
            Object pkValue = this.getModel().getDataEntity(true).getPkValue();
            this.getView().close();
            this.getView().showForm(PageParameterUtils.getShowMainNewParameter(this.getView(), pkValue, "hrcc_fileimporttaskinfo", pkValue));
        }
    }

    /**
     * 初始化控件显隐
     *
     * @param e
     */
    @Override
    public void beforeBindData(EventObject e) {
        // A null key sets the initial state: wizard control disabled, previous-step and
        // start-import buttons hidden.
        handleCtrlVisible(this.getView(), null);

        super.beforeBindData(e);
    }

    /**
     * 生成全局唯一id作为主键
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // A new global id becomes the record key each time data is bound. That id is what
        // closepage later deletes and what start import opens.
        this.getModel().getDataEntity(true).set("id", DB.genGlobalLongId());

        // 清空修改标识
        getModel().setDataChanged(false);
    }

    private void handleSceneTips(Object primaryKeyValue) {
        // The key is parsed as a long, so a non-numeric primary key would throw
        // NumberFormatException here.
        FileImportConfigBo fileImportConfigBo = fileImportConfigDomainService.getConfigBoById(Long.parseLong(primaryKeyValue.toString()));

        if (fileImportConfigBo == null) {
            // If no configuration is found, the cache and label stay unchanged, but nextOp still
            // advances to the second tab.
            return;
        }
        // 标记选择的场景
        getView().getPageCache().put("selectscene", primaryKeyValue.toString());
        // 标记场景编码
        getView().getPageCache().put("configscenenumber", fileImportConfigBo.getConfigNumber());

        Label scenePromptLabel = this.getView().getControl("labelap");
        // 设置提示
        scenePromptLabel.setText(fileImportConfigBo.getPrompt());
    }

    private Object checkConfPkId() {
        BillList billList = this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (CollectionUtils.isEmpty(selectedRows)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择场景配置。", "FileImportUploadFileEditPlugin_0", "hdtc-hrcc-formplugin", new Object[0]));
            return null;
        }

        // Only the first selected row is used when several are selected.
        return selectedRows.get(0).getPrimaryKeyValue();
    }

    /**
     * 弹出确认框
     */
    private void showConfirm(ConfirmCallBackListener confirm) {
        // The listener's callback id ("prestepbutton" or "closepage") tells confirmCallBack which
        // deferred action to complete.
        this.getView().showConfirm(ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？若不保存将丢失这些更改。", "FileImportUploadFileEditPlugin_2", "hdtc-hrcc-formplugin", new Object[0]), MessageBoxOptions.OKCancel, confirm);
    }

    /**
     * 弹窗回调处理
     *
     * @param event
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        if (StringUtils.equals(callBackId, "prestepbutton") && event.getResult() == MessageBoxResult.Yes) {
            String tabIndex = this.getView().getPageCache().get("wizardTabIndex");
            String tabContrKey = FileImportTabEnum.getTabContrKeyByIdx(tabIndex);
            // Uploaded files are cleared only when the wizard is still on the second tab.
            if (StringUtils.equals(tabContrKey, FileImportTabEnum.SECOND_STEP.getTabControlKey())) {
                // 第二步的处理逻辑：清除上传的文件
                BillList billList = this.getView().getControl("billlistap");
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                if (CollectionUtils.isEmpty(selectedRows)) {
                    // With no scene row selected, the method returns before previous(), so the
                    // wizard does not move back.
                    return;
                }

                AttachmentPanel attachmentPanel = this.getControl(ATTACH_KEY);
                // 移除上传界面附件
                FileImportUtils.removeAllFileInPanel(attachmentPanel);

                AttachmentPanel attachmentPanelMappingAp = this.getControl("attachmentmapping");
                // 移除映射表格
                FileImportUtils.removeAllFileInPanel(attachmentPanelMappingAp);
                // Dropping the cached list keeps a later start import from sending files that are
                // no longer in either panel.
                getView().getPageCache().remove("allZipFileInfoList");
            }
            previous();
            handleCtrlVisible(this.getView(), "prestep");
        } else if (StringUtils.equals(callBackId, "closepage") && event.getResult() == MessageBoxResult.Yes) {
            // Deletes the task record by the id assigned in afterBindData before closing the page.
            fileImportTaskEntityService.delete(this.getModel().getDataEntity(true).getPkValue());
            this.getView().close();
        }
    }

    /** 附件上传回调 */
    public void afterUpload(UploadEvent evt) {
        // 没有上传文件时直接返回
        if (ObjectUtils.isEmpty(evt.getUrls())) {
            return;
        }

        String callbackKey = evt.getCallbackKey();
        // Only for the mapping panel: the content of the first uploaded file is fetched from its
        // temporary url.
        if (StringUtils.equals("attachmentmapping", callbackKey)) {
            Map<String, Object> fileMap = (Map<String, Object>) evt.getUrls()[0];
            String excelFilePath = (String) fileMap.get("url");

            FileUtils.getCacheContentFromTempUrl(excelFilePath);
        }

        // Builds one entry per uploaded file in this event, from the name, url, type and uid
        // fields of each url map.
        List<FileImportAttachmentInfo> allZipFileInfoList = new ArrayList<>(10);
        for (Object url : evt.getUrls()) {
            Map<String, Object> fileMap = (Map<String, Object>) url;
            FileImportAttachmentInfo attachmentInfo = new FileImportAttachmentInfo((String) fileMap.get("name"), (String) fileMap.get("url"));
            // Only a type of exactly "zip" is marked zip; anything else, including the mapping
            // spreadsheet, is marked excel.
            boolean isZip = StringUtils.equals((String) fileMap.get("type"), "zip");
            if (isZip) {
                attachmentInfo.setFileType("zip");
            } else {
                attachmentInfo.setFileType("excel");
            }

            attachmentInfo.setFileUid((String) fileMap.get("uid"));

            allZipFileInfoList.add(attachmentInfo);
        }

        if (CollectionUtils.isNotEmpty(allZipFileInfoList)) {
            String allZipFileStr = this.getView().getPageCache().get("allZipFileInfoList");
            if (StringUtils.isNotEmpty(allZipFileStr)) {
                // New entries come first, followed by earlier ones. For example, with a cache of
                // [a.zip], uploading b.xlsx stores [b.xlsx, a.zip].
                allZipFileInfoList.addAll(JSONArray.parseArray(allZipFileStr, FileImportAttachmentInfo.class));
            }
            this.getView().getPageCache().put("allZipFileInfoList", JSONArray.toJSONString(allZipFileInfoList));
        }
    }

    /**
     * 向导处理控件可用性：上一步，下一步，开始导入
     *
     * @param formView 表单视图
     * @param opKey 操作标识，根据操作设置控件显隐性
     */
    private void handleCtrlVisible(IFormView formView, String opKey) {
        if (StringUtils.isEmpty(opKey)) {
            // 向导控件禁用
            formView.setEnable(Boolean.FALSE, "wizardap");
            // 上一步隐藏
            formView.setVisible(Boolean.FALSE, "prestepbutton");
            // 开始导入隐藏
            formView.setVisible(Boolean.FALSE, "startimport");
        } else {
            String tabIndex = formView.getPageCache().get("wizardTabIndex");
            // Index "0" after a step back means the first tab, so the previous-step button is
            // hidden. Any other index keeps it visible.
            if (StringUtils.equals("0", tabIndex) && StringUtils.equals("prestep", opKey)) {
                // 从第二个选项卡上一步回到第一个选项卡
                // 上一步隐藏
                formView.setVisible(Boolean.FALSE, "prestepbutton");
                // 开始导入隐藏
                formView.setVisible(Boolean.FALSE, "startimport");

                // 下一步显示
                formView.setVisible(Boolean.TRUE, "nextstepbutton");
                // 取消显示
                formView.setVisible(Boolean.TRUE, "close");
            } else if (StringUtils.equals("prestep", opKey)) {
                // 上一步显示
                formView.setVisible(Boolean.TRUE, "prestepbutton");
                // 开始导入隐藏
                formView.setVisible(Boolean.FALSE, "startimport");

                // 下一步显示
                formView.setVisible(Boolean.TRUE, "nextstepbutton");
                // 取消显示
                formView.setVisible(Boolean.TRUE, "close");
            }
            // A separate check after the branches above, so "save" always switches to the
            // second-tab button layout. Other keys such as "startimport" change nothing in this
            // branch.
            if (StringUtils.equals("save", opKey)) {
                // 上一步显示
                formView.setVisible(Boolean.TRUE, "prestepbutton");
                // 开始导入显示
                formView.setVisible(Boolean.TRUE, "startimport");
                // 下一步隐藏
                formView.setVisible(Boolean.FALSE, "nextstepbutton");
                // 取消显示
                formView.setVisible(Boolean.TRUE, "close");
            }
        }
    }

    private void previous() {
        doStepAction(this.getView(), false);
    }

    /**
     * 选项卡切换
     *
     * @param formView 表单视图
     * @param forward 是否往前
     */
    public void doStepAction(IFormView formView, boolean forward) {
        Tab tab = formView.getControl("tabap");
        String currentTab = tab.getCurrentTab();
        // If the current tab is not found among the items, no tab is activated and index 0 is
        // stored.
        int tabIndex = 0;

        for (int i = 0; i < tab.getItems().size(); i++) {
            Control control = tab.getItems().get(i);
            if (control.getKey().equals(currentTab)) {
                if (forward) {
                    // Precondition: never go forward from the last tab or back from the first,
                    // because the neighbour lookup would index outside the item list.
                    tab.activeTab(tab.getItems().get(i + 1).getKey());
                    tabIndex = i + 1;
                } else {
                    tab.activeTab(tab.getItems().get(i - 1).getKey());
                    tabIndex = i - 1;
                }
                break;
            }
        }
        // Stored as a string; getTabContrKey, handleCtrlVisible and confirmCallBack all read this
        // entry.
        formView.getPageCache().put("wizardTabIndex", tabIndex + "");
        // Switching tabs is not counted as a data change, so the next unsaved-changes check starts
        // clean.
        this.getView().getModel().setDataChanged(false);
    }

    public void tabSelected(TabSelectEvent evt) {
    }

    /** 附件移除回调 */
    public void remove(UploadEvent evt) {
        Object[] urlArr = evt.getUrls();
        // 从附件中移除
        String allZipFileStr = this.getView().getPageCache().get("allZipFileInfoList");
        List<FileImportAttachmentInfo> fileImportAttachmentInfoList = null;
        if (StringUtils.isNotEmpty(allZipFileStr)) {
            fileImportAttachmentInfoList = JSONArray.parseArray(allZipFileStr, FileImportAttachmentInfo.class);
        }
        // With nothing cached there is nothing to remove, and the cache is left untouched.
        if (fileImportAttachmentInfoList == null || fileImportAttachmentInfoList.size() < 1) {
            return;
        }
        for (Object urlObj : urlArr) {
            Map<String, Object> fileMap = (Map<String, Object>) urlObj;
            // Walks backwards by index so that removing an entry does not shift entries still to
            // be checked.
            for (int i = fileImportAttachmentInfoList.size() - 1; i >= 0; i--) {
                FileImportAttachmentInfo fileImportAttachmentInfo = fileImportAttachmentInfoList.get(i);
                // 如果名称相同那就从列表里移除
                if (StringUtils.equals(fileImportAttachmentInfo.getFileName(), (String) fileMap.get("name"))) {
                    fileImportAttachmentInfoList.remove(fileImportAttachmentInfo);
                }
            }
        }

        // Written back even when the list becomes empty, which leaves an empty JSON array in the
        // cache rather than no entry.
        this.getView().getPageCache().put("allZipFileInfoList", JSONArray.toJSONString(fileImportAttachmentInfoList));
    }
}
