/*
 * Edit-form logic for one file import task record: on bind it fills the task labels from the
 * domain service's task bean, shows only the labels and buttons that fit the current status, and
 * starts the progress bar once per page. While the bar runs, onProgress reloads the task and
 * updates the bar. When progress reaches 100, completeProgress marks the task complete, stops the
 * bar, copies the reloaded success entries into the model and renders again. Operations are split
 * into phases: deletefile is checked and enriched before it runs, export and continue-import react
 * after it runs, and continue-import finishes in confirmCallBack. The page cache holds the start
 * flag, the task type and the fail count across requests, so later events can read them without
 * reloading.
 */
package kd.hdtc.hrcc.formplugin.web.fileimport;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.common.enums.FileImportTipsEnum;
import kd.hdtc.hrcc.business.domain.fileimport.IFileImportTaskDomainService;
import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImportTaskEntityService;
import kd.hdtc.hrcc.business.domain.fileimport.impl.FileImportConfigDomainServiceImpl;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportTaskBean;
import kd.hdtc.hrcc.common.MsgEnum.FileImportMsgEnum;
import kd.hdtc.hrcc.common.enums.FileImportSubTaskDealStatusEnum;
import kd.hdtc.hrcc.common.enums.FileImportTaskDealStatusEnum;
import kd.hdtc.hrcc.common.enums.FileImportTaskTypeEnum;
import kd.hdtc.hrcc.formplugin.web.fileimport.handler.FileImportDownloadFailExcelHandler;
import kd.hdtc.hrcc.formplugin.web.fileimport.handler.ShowFieldValueHandler;
import kd.hdtc.hrcc.formplugin.web.utils.PageParameterUtils;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.formplugin.web.HDTCDataBaseEdit;

/**
 * Acts as both the progress listener of progressbarap and the tab listener of tabap; the
 * interfaces are bound to those controls in registerListener.
 */
public class FileImportTaskInfoEditPlugin extends HDTCDataBaseEdit implements ProgresssListener, TabSelectListener{

    /**
     * Control and operation keys of this form; deletefile, continueimport and exportfailmsg are
     * used both as operation keys in the operation events and as control keys in showAndHideLabel.
     */
    private static final String TASK_NAME_LABEL = "tasknamelabel";
    private static final String TASK_NUMBER_LABEL = "tasknumberlabel";
    private static final String SUCCESS_NUM_LABEL = "successnumlabel";
    private static final String FAIL_NUM_LABEL = "failnumlabel";
    private static final String EXPORT_FAIL_MSG = "exportfailmsg";
    private static final String CONTINUE_IMPORT = "continueimport";
    /**
     * Callback id that ties the confirm dialog opened in continueTask to the branch in
     * confirmCallBack.
     */
    private static final String CONTINUE_TASK_CONFIRM = "CONTINUE_TASK_CONFIRM";
    private static final String DELETE_FILE = "deletefile";
    /**
     * Page cache key for the task type from the task bean, written by renderLabelValue and read by
     * validDelFileImport.
     */
    private static final String TASK_TYPE_CACHE_KEY = "taskType";
    private static final String SUCCESS_LABEL = "successlabel";
    private static final String ING_LABEL = "inglabel";
    private static final String FAIL_LABEL = "faillabel";
    private static final String ABORTED_LABEL = "abortedlabel";
    private static final String VALIDATA = "validata";
    /**
     * Each plugin instance looks up its own service instances from ServiceFactory when it is
     * created.
     */
    private IFileImportTaskDomainService fileImportTaskDomainService = ServiceFactory
            .getService(
                    IFileImportTaskDomainService.class);
    private IFileImportTaskEntityService fileImportTaskEntityService = ServiceFactory.getService(
            IFileImportTaskEntityService.class);

    private static Log LOG = LogFactory.getLog(FileImportConfigDomainServiceImpl.class);

    @Override
    public void registerListener(EventObject eventObject) {
        // Without this registration onProgress is never called, so the page would never reach the
        // completed state on its own.
        ProgressBar progressBar = this.getControl("progressbarap");
        progressBar.addProgressListener(this);

        Tab tab = getView().getControl("tabap");
        tab.addTabSelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Runs first because it writes taskstatus into the model from the service bean, and the
        // next line reads that value to pick which controls to show.
        renderLabelValue();

        showAndHideLabel(this.getModel().getDataEntity().getString("taskstatus"));
        ShowFieldValueHandler showFieldValueHandler = new ShowFieldValueHandler(getView());
        showFieldValueHandler.renderData();
        super.beforeBindData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        ProgressBar bar = getView().getControl("progressbarap");
        // Only the first bind starts the bar; see startProgressBar.
        startProgressBar(bar);

        // If the bar already reports 100 or more, the task is finished without asking the domain
        // service, and the method returns after refreshing the grids.
        if (bar.getPercent() >= 100) {
            bar.setPercent(100);
            completeProgress(this.getModel().getDataEntity(true));
            filterAndSort();
            updateViewCtr();
            return;
        }
        // Otherwise the domain service computes progress from the current entity; for example, a
        // value of 37 sets the bar to 37 and the label to "37%", while 100 or more goes down the
        // completion path.
        int taskProgress = fileImportTaskDomainService.getTaskCompletionProgress(getModel().getDataEntity(true));
        Label progressLabel = getView().getControl("progresslabel");

        if (taskProgress >= 100) {
            bar.setPercent(100);
            completeProgress(this.getModel().getDataEntity(true));
        } else {
            bar.setPercent(taskProgress);
            progressLabel.setText(taskProgress + "%");
        }
        // Both branches finish with the success grid filter and a view push, so the client sees
        // the changed model values.
        filterAndSort();
        updateViewCtr();
    }

    /**
     * The page cache lives across requests of the same page, so the "startBar" flag makes
     * bar.start run only on the first bind; an absent or empty value counts as not started, and a
     * refresh reuses the running bar.
     */
    private void startProgressBar(ProgressBar bar) {
        String startBar = this.getPageCache().get("startBar");

        if (StringUtils.isEmpty(startBar)) {
            bar.start();
            getPageCache().put("startBar", "startBar");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        // Only deletefile has a pre-check; validDelFileImport can cancel it through args.
        if (StringUtils.equals(operateKey, DELETE_FILE)) {
            validDelFileImport(args);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // The export runs only after a successful operation; with no fail entries a message is
        // shown and no file is produced.
        if (StringUtils.equals(EXPORT_FAIL_MSG, operateKey) && operationResult.isSuccess()) {
            DynamicObject taskDyn = this.getModel().getDataEntity(true);
            if (CollectionUtils.isEmpty(taskDyn.getDynamicObjectCollection("failentryentity"))) {
                getView().showMessage(FileImportTipsEnum.EXCEL_NO_FAIL_DATA_ERROR.getInfo());
                return;
            }
            FileImportDownloadFailExcelHandler failExcelHandler =
                    new FileImportDownloadFailExcelHandler(getView());
            failExcelHandler.downloadFailExcel(getModel().getDataEntity(true));

        } else if (StringUtils.equals(CONTINUE_IMPORT, operateKey) && operationResult.isSuccess()) {
            // Continue-import does not call the service here; it first asks for confirmation, and
            // the real call happens in confirmCallBack.
            continueTask(getModel().getDataEntity().getLong("id"));
        } else if (StringUtils.equals(operateKey, DELETE_FILE)) {
            // The delete operation may leave a taskPkId variable in its option; when it is
            // present, the hrcc_fileimporttaskinfo form is opened for that id, otherwise nothing
            // follows.
            FormOperate source = (FormOperate) afterDoOperationEventArgs.getSource();
            OperateOption option = source.getOption();
            if (option.containsVariable("taskPkId")) {
                Long pkValue = Long.parseLong(option.getVariableValue("taskPkId"));
                getView().showForm(PageParameterUtils.getShowMainNewParameter(getView(),
                        pkValue, "hrcc_fileimporttaskinfo", pkValue));
            }

        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Only a Yes answer to the continue dialog acts; Cancel or any other callback id is
        // ignored.
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (StringUtils.equals(CONTINUE_TASK_CONFIRM, callBackId) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            // The custom value is the task id that continueTask passed as a string, so it parses
            // back to the same long.
            String taskId = messageBoxClosedEvent.getCustomVaule();
            fileImportTaskDomainService.continueTask(Long.parseLong(taskId));
            // A refresh reloads the form, so the bind events run again and pick up the new task
            // state.
            getView().invokeOperation("refresh");
        }
    }

    /**
     * Runs three steps in order: reject by cached task type, reject an empty selection, then pass
     * the selected success entry ids to the operation through its option.
     */
    private void validDelFileImport(BeforeDoOperationEventArgs args) {
        // A cached delete task type, written by renderLabelValue, is refused with an error
        // notification and the operation is cancelled.
        if (StringUtils.equals(FileImportTaskTypeEnum.DELETE.getType(), getView().getPageCache().get(TASK_TYPE_CACHE_KEY))) {
            getView().showErrorNotification(ResManager.loadKDString("删除附件的任务不能重复删除。",
                    "FileImportTaskInfoEditPlugin_0", "hdtc-hrcc-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }

        EntryGrid entryGrid = this.getControl("successentryentity");
        int[] selectRowArr = entryGrid.getSelectRows();
        // A null or empty selection cancels the operation, so the operation never receives an
        // empty id list from here.
        if (selectRowArr == null || selectRowArr.length < 1) {
            getView().showMessage(ResManager.loadKDString("请选择一行数据。",
                    "FileImportTaskInfoEditPlugin_1", "hdtc-hrcc-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }

        // A set gives constant-time membership checks in the loop below, and duplicate indexes
        // collapse.
        Set<Integer> idxSet = new HashSet<>(16);
        Arrays.stream(selectRowArr).forEach(idx -> {
            idxSet.add(idx);
        });
        AbstractOperate op = (AbstractOperate) args.getSource();
        DynamicObjectCollection successDynCol = this.getModel().getDataEntity(true).getDynamicObjectCollection("successentryentity");
        List<Long> successEntryPkIdList = new ArrayList<>(10);
        // Grid row indexes are matched to positions in the model collection; for example, selected
        // rows {0, 2} out of three entries collect the ids of entries 0 and 2.
        for (int i = 0; i < successDynCol.size(); i++) {
            if (!idxSet.contains(i)) {
                continue;
            }

            successEntryPkIdList.add(successDynCol.get(i).getLong("id"));
        }
        // The ids travel as a JSON array string in the option variable successEntryPkIdList; ids
        // 101 and 103 become [101,103].
        op.getOption().setVariableValue("successEntryPkIdList", JSONArray.toJSONString(successEntryPkIdList));
    }

    private void renderLabelValue() {
        DynamicObject dynamicObject = getModel().getDataEntity();
        // With no data entity, no label is touched.
        if (dynamicObject != null) {
            // An unknown task type shows an empty type label instead of failing.
            FileImportTaskTypeEnum fileImportTaskTypeEnum = FileImportTaskTypeEnum.getByType(dynamicObject.getString("tasktype"));

            Label taskTypeLabel = getView().getControl("tasktypelabelap");
            taskTypeLabel.setText((fileImportTaskTypeEnum != null ? fileImportTaskTypeEnum.getName() : ""));

            setLabelValue(TASK_NAME_LABEL, dynamicObject.getString("config.name"));
            setLabelValue(TASK_NUMBER_LABEL, dynamicObject.getString("number"));
            // Status, counts and type come from getValidTaskInfoById, not from the model, so the
            // labels follow what the service reports for the stored task.
            FileImportTaskBean fileImportTaskBean =
                    fileImportTaskDomainService.getValidTaskInfoById(dynamicObject.getLong("id"));
            getModel().setValue("taskstatus", fileImportTaskBean.getTaskStatus());
            setLabelValue(SUCCESS_NUM_LABEL, fileImportTaskBean.getSuccessNum() + "");
            setLabelValue(FAIL_NUM_LABEL, fileImportTaskBean.getFailNum() + "");


            // The type and the fail count are cached as strings for later requests:
            // validDelFileImport reads the type, and tabSelected reads the fail count.
            this.getView().getPageCache().put(TASK_TYPE_CACHE_KEY, fileImportTaskBean.getTaskType());
            getModel().setValue("taskstatus", fileImportTaskBean.getTaskStatus());
            this.getView().getPageCache().put(FAIL_NUM_LABEL, fileImportTaskBean.getFailNum() + "");
        }
    }

    private void setLabelValue(String labelKey, String value) {
        Label label = this.getView().getControl(labelKey);
        // A label missing from the form is skipped without error.
        if (label != null) {
            label.setText(value);
        }
    }

    private void continueTask(long taskId) {
        // The task id rides along as the dialog's custom value, and the answer returns through the
        // CONTINUE_TASK_CONFIRM callback id.
        this.getView().showConfirm(FileImportMsgEnum.CONTINUE_TASK_CONFIRM.get(), null,
                MessageBoxOptions.OKCancel, null, new ConfirmCallBackListener(CONTINUE_TASK_CONFIRM, this), null,
                String.valueOf(taskId));
    }

    /**
     * 设置 excel导入执行信息 对应label 的值
     */
    private void showAndHideLabel(String status) {
        // Hides every status control first, so each call starts from the same state; this is why
        // completeProgress can call it again without leaving stale buttons visible.
        getView().setVisible(Boolean.FALSE,
                new String[]{SUCCESS_LABEL, ING_LABEL, FAIL_LABEL, ABORTED_LABEL, VALIDATA, DELETE_FILE, CONTINUE_IMPORT, EXPORT_FAIL_MSG});
        String taskType = this.getModel().getDataEntity(true).getString("tasktype");
        // The task type read above decides the label text in each branch, where import tasks are
        // compared against the IMPORT type.
        if (StringUtils.equals(FileImportTaskDealStatusEnum.EXECUTING.getStatus(), status)) {

            getView().setVisible(Boolean.TRUE, new String[]{ING_LABEL});
            Label executeLabel = getControl(ING_LABEL);
            if (StringUtils.equals(taskType, FileImportTaskTypeEnum.IMPORT.getType())) {
                executeLabel.setText(ResManager.loadKDString("导入进行中", "FileImportTaskInfoEditPlugin_6",
                        "hdtc-hrcc-formplugin", new Object[0]));
            } else {
                executeLabel.setText(ResManager.loadKDString("删除进行中", "FileImportTaskInfoEditPlugin_7",
                        "hdtc-hrcc-formplugin", new Object[0]));
            }

        } else if (StringUtils.equals(FileImportTaskDealStatusEnum.COMPLETE.getStatus(), status)) {
            Label successLabel = getControl(SUCCESS_LABEL);
            if (StringUtils.equals(taskType, FileImportTaskTypeEnum.IMPORT.getType())) {
                getView().setEnable(Boolean.TRUE, new String[]{DELETE_FILE, EXPORT_FAIL_MSG});
                successLabel.setText(ResManager.loadKDString("导入完成", "FileImportTaskInfoEditPlugin_2",
                        "hdtc-hrcc-formplugin", new Object[0]));
                getView().setVisible(Boolean.TRUE, new String[]{SUCCESS_LABEL, DELETE_FILE, EXPORT_FAIL_MSG});
            } else {
                successLabel.setText(ResManager.loadKDString("删除完成", "FileImportTaskInfoEditPlugin_3",
                        "hdtc-hrcc-formplugin", new Object[0]));
                getView().setVisible(Boolean.TRUE, new String[]{SUCCESS_LABEL, EXPORT_FAIL_MSG});
            }

        } else if (StringUtils.equals(FileImportTaskDealStatusEnum.FAIL.getStatus(), status)) {
            getView().setVisible(Boolean.TRUE, new String[]{FAIL_LABEL});
        } else if (StringUtils.equals(FileImportTaskDealStatusEnum.ABORTED.getStatus(), status)) {
            Label abortedLabel = getControl(ABORTED_LABEL);
            if (StringUtils.equals(taskType, FileImportTaskTypeEnum.IMPORT.getType())) {
                getView().setEnable(Boolean.TRUE, new String[]{EXPORT_FAIL_MSG});
                abortedLabel.setText(ResManager.loadKDString("导入终止", "FileImportTaskInfoEditPlugin_4",
                        "hdtc-hrcc-formplugin", new Object[0]));
                getView().setVisible(Boolean.TRUE, new String[]{ABORTED_LABEL, CONTINUE_IMPORT});
            } else {
                abortedLabel.setText(ResManager.loadKDString("删除终止", "FileImportTaskInfoEditPlugin_5",
                        "hdtc-hrcc-formplugin", new Object[0]));
            }

        } else if (StringUtils.equals(FileImportTaskDealStatusEnum.UN_EXECUTE.getStatus(), status)) {
            getView().setVisible(Boolean.TRUE, new String[]{VALIDATA});
        }
    }

    @Override
    public void onProgress(ProgressEvent evt) {
        // Reloads the task by id through the entity service instead of using the model, so
        // progress written after the page loaded is seen; dyArr[0] expects the record to exist.
        DynamicObject[] dyArr = fileImportTaskEntityService.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "=",
                getModel().getDataEntity(true).getLong("id"))});
        int taskCompletionProgress = fileImportTaskDomainService.getTaskCompletionProgress(dyArr[0]);
        Label progressLabel = getView().getControl("progresslabel");
        // On completion the reloaded object is passed on, so its success entries replace the ones
        // in the model.
        if (taskCompletionProgress >= 100) {
            evt.setProgress(100);
            completeProgress(dyArr[0]);
        } else {
            evt.setProgress(taskCompletionProgress);
            progressLabel.setText(taskCompletionProgress + "%");
        }

        filterAndSort();
        updateViewCtr();
    }

    private void completeProgress(DynamicObject taskDyn) {
        ProgressBar bar = getView().getControl("progressbarap");
        Label progressLabel = getView().getControl("progresslabel");
        // Sets the status to COMPLETE before rendering; renderLabelValue further down then writes
        // the bean's status into taskstatus again.
        getModel().setValue("taskstatus", FileImportTaskDealStatusEnum.COMPLETE.getStatus());
        // Stopping the bar ends the polling cycle that calls onProgress.
        bar.stop();
        progressLabel.setText("100%");
        showAndHideLabel(FileImportTaskDealStatusEnum.COMPLETE.getStatus());
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // Copies the success entries from taskDyn into the form's entity; in afterBindData taskDyn
        // is that same entity.
        dataEntity.set("successentryentity", taskDyn.getDynamicObjectCollection("successentryentity"));
        // Re-renders counts and cached values so the labels match the finished task.
        renderLabelValue();
        ShowFieldValueHandler showFieldValueHandler = new ShowFieldValueHandler(getView());
        showFieldValueHandler.renderData();
    }

    private void updateViewCtr() {
        // Pushes the panel and both entry grids to the client; an error is logged and not thrown,
        // so polling and binding go on.
        try {
            getView().updateView("flexpanelap");
            getView().updateView("successentryentity");
            getView().updateView("failentryentity");
        } catch (Exception exception) {
            LOG.error("updateViewCtr,is,error", exception);
        }
    }

    private void filterAndSort() {
        try {
            // Applies a default filter row of dealstatus equal to the SUCCESS sub-task status to
            // the success grid; any exception is logged and ignored.
            EntryGrid successEntryGrid = getControl("successentryentity");
            List<SimpleFilterRow> filterRowList = new ArrayList<>(10);
            List<FilterValue> value = new ArrayList<>(10);
            FilterValue successStatusValue = new FilterValue();
            successStatusValue.setValue(FileImportSubTaskDealStatusEnum.SUCCESS.getStatus());
            value.add(successStatusValue);
            filterRowList.add(new SimpleFilterRow("(", CompareTypeEnum.EQUAL.getId(),
                    "dealstatus", ")", "", value));
            successEntryGrid.getGridDataByDefaultFilterRow(filterRowList);

        } catch (Exception exception) {
            LOG.error("filterAndSort,is,error", exception);
        }
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        // Only the fail tab is checked, by comparing the cached fail count with the fail entries
        // now in the model.
        if (StringUtils.equals("failtabap", tabKey)) {
            String failNumStr = getView().getPageCache().get(FAIL_NUM_LABEL);
            // A missing cache value counts as zero fail rows.
            int failNum = StringUtils.isEmpty(failNumStr) ? 0 : Integer.parseInt(failNumStr);
            DynamicObjectCollection failEntryEntity = getModel().getDataEntity(true).getDynamicObjectCollection("failentryentity");
            // A null collection or a count mismatch triggers a refresh; for example, a cached "5"
            // against 3 loaded rows reloads the form.
            if (failEntryEntity == null || failNum != failEntryEntity.size()) {
                getView().invokeOperation("refresh");
            }
        }
    }
}
