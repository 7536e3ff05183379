/*
 * Backs the edit form of a file-import configuration, which opens read-only and becomes editable
 * only after the "modify" operation. The user picks a main entity and builds a relation tree of
 * source and target entities (treeentryentity), a list of file fields (cfgentryentity) and a list
 * of shown columns (showfieldentryentity) that is rebuilt from the comma-separated keyfields
 * value. Dropdown options are filled on each cell click from a FileImportConfigFieldHandler
 * created in initialize, which also supplies the cached field details used to fill dependent
 * cells. Changing the main entity or a row's target entity asks for confirmation, keeps the old
 * value in the page cache, and confirmCallBack then either clears the dependent entries or puts
 * the old value back.
 */
package kd.hdtc.hrcc.formplugin.web.fileimport;

import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportConfigCommonFieldBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportSubSceneBo;
import kd.hdtc.hrcc.common.MsgEnum.FileImportMsgEnum;
import kd.hdtc.hrcc.formplugin.web.fileimport.handler.FileImportConfigFieldHandler;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.formplugin.web.HDTCDataBaseEdit;

/**
 * Receives cell clicks from the three entry grids registered in registerListener, and guards the
 * childbusinessdomain F7 so it needs a business domain first.
 */
public class FileImportConfigEditPlugin extends HDTCDataBaseEdit implements CellClickListener, BeforeF7SelectListener {
    /**
     * Depth limit for the relation tree, measured by getCurrentLayer, where a top-level row counts
     * as 1; insertrelentry is refused once the current row is at depth 5 or deeper.
     */
    private static final Integer REL_TREE_MAX_LEVEL = 5;

    /**
     * Callback ids that confirmCallBack matches to tell the main-entity confirmation apart from
     * the target-entity one.
     */
    private static final String CHANGE_MAIN_ENTITY_CALL_BACK = "CHANGE_MAIN_ENTITY_CALL_BACK";

    private static final String CHANGE_TARGET_ENTITY_CALL_BACK = "CHANGE_TARGET_ENTITY_CALL_BACK";

    /**
     * Page-cache keys for the value a confirmation may need to restore; the cache holds strings,
     * so ids and the row index are stored as text and the index is parsed back with
     * Integer.parseInt.
     */
    private static final String MAIN_ENTITY_OLD_VALUE_CACHE_KEY = "MAIN_ENTITY_OLD_VALUE_CACHE_KEY";

    private static final String TARGET_ENTITY_OLD_INDEX_CACHE_KEY = "TARGET_ENTITY_OLD_INDEX_CACHE_KEY";

    private static final String TARGET_ENTITY_OLD_VALUE_CACHE_KEY = "TARGET_ENTITY_OLD_VALUE_CACHE_KEY";

    /**
     * Upper bound for the "num" cell; checkAndResetValue uses 1 as the lower bound.
     */
    private static final int MAX_NUM = 1000;

    /**
     * Upper bound for the "size" cell, checked the same way as MAX_NUM.
     */
    private static final int MAX_SIZE = 500;

    /**
     * Set in initialize and used by every later hook for combo lists and cached field details, so
     * none of them may run before initialize.
     */
    private FileImportConfigFieldHandler fileImportConfigHandler;

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {

        // 打开编辑界面时变为查看状态
        OperationStatus operationStatus = e.getFormShowParameter().getStatus();
        // Only EDIT is turned into VIEW; other statuses such as ADDNEW pass through unchanged, and
        // afterDoOperation restores EDIT on "modify".
        if (operationStatus == OperationStatus.EDIT) {
            e.getFormShowParameter().setStatus(OperationStatus.VIEW);
        }
        super.preOpenForm(e);
    }

    @Override
    public void initialize() {
        super.initialize();
        // The handler is built from the view, so it can only be created once the view exists,
        // which is why it is made here and not in a field initializer.
        this.fileImportConfigHandler = new FileImportConfigFieldHandler(this.getView());
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // All three grids share this plugin as listener; cellClick tells them apart by the field
        // key of the clicked cell.
        EntryGrid relEntryGrid = this.getView().getControl("treeentryentity");
        relEntryGrid.addCellClickListener(this);
        EntryGrid configEntryGrid = this.getView().getControl("cfgentryentity");
        configEntryGrid.addCellClickListener(this);
        EntryGrid showFieldEntryGrid = this.getView().getControl("showfieldentryentity");
        showFieldEntryGrid.addCellClickListener(this);
        BasedataEdit childBusinessDomainEdit = this.getView().getControl("childbusinessdomain");
        childBusinessDomainEdit.addBeforeF7SelectListener(this);

    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // Loads the keyfields combo options before the stored data is bound, so the saved value
        // already has its options.
        this.changeKeyField();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 初始化列显名称和实体类型
        this.initData();
        this.getView().updateView("showfieldentryentity");

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        // Adding or inserting a relation row both need a chosen main entity, because top-level
        // rows take their source entity from it.
        if (StringUtils.equals(operateKey, "newrelentry") || StringUtils.equals(operateKey, "insertrelentry")) {
            if (!this.validateMainEntity()) {
                args.setCancel(true);
                return;
            }
        }

        if (StringUtils.equals("insertrelentry", operateKey)) {
            DynamicObjectCollection treeEntry = this.getModel().getEntryEntity("treeentryentity");
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("treeentryentity");
            // With an empty tree there is no current row, and the insert goes ahead uncancelled.
            DynamicObject currentRow = (CollectionUtils.isEmpty(treeEntry) ? null : treeEntry.get(entryCurrentRowIndex));
            if (currentRow == null) {
                return;
            }
            /* 校验关联键、关联实体和关联字段 */
            if (!validateAndGetInsertTip(currentRow)) {
                args.setCancel(true);
                return;
            }
            Long pid = currentRow.getLong("pid");
            // getCurrentLayer starts at 1 and adds one per ancestor, e.g. a row whose parent is
            // top-level gives 2; a result of 5 or more stops the insert with a tip naming the
            // limit.
            if (this.getCurrentLayer(pid, treeEntry, 1) >= REL_TREE_MAX_LEVEL) {
                // 向上插入最多向上5层
                this.getView().showTipNotification(String.format(Locale.ROOT, FileImportMsgEnum.INSERT_UP_TO_MAX_LAYERS.get(), REL_TREE_MAX_LEVEL));
                args.setCancel(true);
                return;
            }

        } else if (StringUtils.equals("deletecolentry", operateKey)) {
            // 如果删除的是主键列，就提示
            DynamicObjectCollection fieldEntry = this.getModel().getEntryEntity("showfieldentryentity");
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("showfieldentryentity");
            DynamicObject currentRow = (CollectionUtils.isEmpty(fieldEntry) ? null : fieldEntry.get(entryCurrentRowIndex));
            if (currentRow == null) {
                return;
            }
            // keyfields holds column numbers joined by commas; empty pieces are dropped, so "a,,b"
            // yields {a, b}.
            String keyFields = this.getModel().getDataEntity().getString("keyfields");
            if (StringUtils.isNotEmpty(keyFields)) {
                Set<String> valueSet = Arrays.stream(keyFields.split(",")).filter(data -> StringUtils.isNotEmpty(data)).collect(Collectors.toSet());
                String showColNumber = currentRow.getString("showcolnumber");
                // A show-field row whose column is one of the key fields cannot be deleted,
                // because syncToShowEntryEntity builds those rows from keyfields.
                if (valueSet.contains(showColNumber)) {
                    this.getView().showErrorNotification(FileImportMsgEnum.CANNOT_DELETE_KEY_FIELD.get());
                    args.setCancel(true);
                }
            }
        }
    }


    /**
     * @param numData   待校验的数值
     * @param minValue  最小值
     * @param maxValue  最大值
     * @return 是否在数值范围内
     */
    private boolean checkNumDataScope(Integer numData, Integer minValue, Integer maxValue) {
        if (numData == null || minValue == null || maxValue == null) {
            return true;
        }
        return (numData >= minValue) && (numData <= maxValue);
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // The current tree row and its pid are read after the operation has run; pid is 0 both
        // when the tree is empty and when the row is top-level.
        DynamicObjectCollection treeEntry = this.getModel().getEntryEntity("treeentryentity");
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("treeentryentity");
        DynamicObject currentSelectedRow = (CollectionUtils.isEmpty(treeEntry) ? null : treeEntry.get(entryCurrentRowIndex));
        long pid = (currentSelectedRow == null ? 0L : currentSelectedRow.getLong("pid"));
        if (StringUtils.equals(operateKey, "modify")) {
            // Undoes the forced VIEW status from preOpenForm so the form becomes editable.
            this.getView().setStatus(OperationStatus.EDIT);
        } else if (StringUtils.equals(operateKey, "newrelentry")) {
            /* 需要移动新增的数据到正确的位置 */
            this.addRelEntry(entryCurrentRowIndex, currentSelectedRow, pid);
        } else if (StringUtils.equals("insertrelentry", operateKey)) {
            /* 这里要复值上个节点的目标实体 */
            DynamicObject parentEntry = this.getRowById(pid);
            // seq is 1-based, so seq − 1 is the row index passed to enableOrDisableRelTreeRow.
            int parentRow = parentEntry.getInt("seq");
            // The inserted row's source entity is copied from the parent's target entity, chaining
            // each level to the one above.
            this
                    .getModel()
                    .setValue("sourceentity",
                            parentEntry.getDynamicObject("targetentity"),
                            entryCurrentRowIndex);
            /* 禁用父节点行 */
            this.enableOrDisableRelTreeRow(false, parentRow - 1);
        } else if (StringUtils.equals("deleterelentry", operateKey)) {
            /* 编辑主实体配置时要重新设置过滤条件 */
            this.changeKeyField();
            if (currentSelectedRow == null) {
                return;
            }
            Long id = currentSelectedRow.getLong("id");
            /* 无子节点时启用此行 */
            long subCount = treeEntry.stream().filter(entry -> entry.getLong("pid") == id).count();
            if (subCount == 0) {

                enableOrDisableRelTreeRow(true, currentSelectedRow.getInt("seq") - 1);
            }
        }

    }

    /**
     * @param entryCurrentRowIndex  当前行
     * @param currentSelectedRow    当前行数据
     * @param pid                   父id
     */
    private void addRelEntry(int entryCurrentRowIndex, DynamicObject currentSelectedRow, long pid) {
        /* 从第一行开始则赋值为主实体 */
        if (pid == 0) {
            // Reads the main entity's id through the "mainentity.id" path and sets it on the row
            // the framework just created.
            String entityId = this.getView().getModel().getDataEntity().getString("mainentity.id");
            this.getModel().setValue("sourceentity", entityId, entryCurrentRowIndex);
        } else {
            if (currentSelectedRow == null) {
                return;
            }
            // insertEntryRow returns the index of the new row, which is then used for the source
            // entity.
            int newRow = this.getModel().insertEntryRow("treeentryentity", currentSelectedRow.getInt("seq") - 1);
            this.getModel().setValue("sourceentity", currentSelectedRow.getDynamicObject("targetentity"), newRow);
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Each branch handles only the first entry of the change set, i.e. one changed row per
        // event.
        String propertyName = e.getProperty().getName();
        if (StringUtils.equals("mainentity", propertyName)) {
            this.setMainEntity(e);
        } else if (StringUtils.equals("targetentity", propertyName)) {
            this.setTargetEntity(e);
        } else if (StringUtils.equals("fieldnumber", propertyName)) {
            this.setFieldNumber(e);
        } else if (StringUtils.equals("keyfields", propertyName)) {
            ChangeData changeData = e.getChangeSet()[0];
            Object oldValue = changeData.getOldValue();
            Object newValue = changeData.getNewValue();
            // keyfields is a string property, so the old and new values are cast to String before
            // the show-field rows are rebuilt.
            this.syncToShowEntryEntity((String) oldValue, (String) newValue);
        } else if (StringUtils.equals("showcolnumber", propertyName)) {
            this.setShowColNumber(e);
        } else if (StringUtils.equals("fieldtype", propertyName)) {
            this.setFieldType(e);
        } else if (StringUtils.equals("num", propertyName)) {
            ChangeData changeData = e.getChangeSet()[0];
            int entryCurrentRowIndex = changeData.getRowIndex();
            // The value is read back from the model, validated, and then drives issingleupdate: 1
            // gives true, 5 gives false, an empty cell gives false.
            Integer num = (Integer) this.getModel().getValue("num", entryCurrentRowIndex);
            // When a value is reset to null, the change event may fire again, but null passes
            // checkNumDataScope, so no second error is shown.
            this.checkAndResetValue("num", entryCurrentRowIndex, num, MAX_NUM);
            num = (Integer) this.getModel().getValue("num", entryCurrentRowIndex);
            this.getModel().setValue("issingleupdate", (num != null && num <= 1), entryCurrentRowIndex);
        } else if (StringUtils.equals("size", propertyName)) {
            ChangeData changeData = e.getChangeSet()[0];
            int entryCurrentRowIndex = changeData.getRowIndex();
            Integer size = (Integer) this.getModel().getValue("size", entryCurrentRowIndex);
            this.checkAndResetValue("size", entryCurrentRowIndex, size, MAX_SIZE);
        } else if (StringUtils.equals("specialide", propertyName)) {
            ChangeData changeData = e.getChangeSet()[0];
            int entryCurrentRowIndex = changeData.getRowIndex();
            Object value = this.getModel().getValue("specialide", entryCurrentRowIndex);
            // A non-empty specialide is copied into both scenenumber and scenename; clearing it
            // leaves those two cells as they were.
            if (!ObjectUtils.isEmpty(value)) {
                this.getModel().setValue("scenenumber", value, entryCurrentRowIndex);
                this.getModel().setValue("scenename", value, entryCurrentRowIndex);
            }
        }
        // Runs after setTargetEntity so the keyfields options are reloaded after every
        // target-entity change, whether or not a confirmation was shown.
        if (StringUtils.equals("targetentity", propertyName)) {
            this.changeKeyField();
        }
    }


    private void setMainEntity(PropertyChangedArgs e) {
        // 切换主实体要清空配置数据
        // 清空实体类型值
        ChangeData changeData = e.getChangeSet()[0];
        Object oldValue = changeData.getOldValue();
        // The first choice of a main entity (old value null) needs no confirmation; replacing one
        // does, because confirming clears all three entries.
        if (oldValue != null) {
            this.getView().showConfirm(FileImportMsgEnum.CHANGE_MAIN_ENTITY_CONFIRM.get(),
                    MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(CHANGE_MAIN_ENTITY_CALL_BACK, this));
            // The confirmation answer arrives later through confirmCallBack, so storing the old id
            // right after showConfirm is still in time for a Cancel to restore it.
            this.getPageCache().put(MAIN_ENTITY_OLD_VALUE_CACHE_KEY, ((DynamicObject) oldValue).getString("id"));
        } else {
            this.changeKeyField();
        }


    }

    private void setShowColNumber(PropertyChangedArgs e) {
        // 如果切换了列，要同时改变列显名称和实体类型
        ChangeData changeData = e.getChangeSet()[0];
        int entryCurrentRowIndex = changeData.getRowIndex();
        String showColNumber = (String) this.getModel().getValue("showcolnumber", entryCurrentRowIndex);
        // Clearing the column also clears its name and entity; a column with no cached detail
        // keeps whatever name and entity the row had before.
        if (StringUtils.isEmpty(showColNumber)) {
            this.getModel().setValue("showcolname", null, entryCurrentRowIndex);
            this.getModel().setValue("showcolentity", null, entryCurrentRowIndex);
        } else {
            FileImportConfigCommonFieldBo fileImportConfigCommonFieldBo =
                    this.fileImportConfigHandler.getFieldDetailFormCache(showColNumber);
            if (fileImportConfigCommonFieldBo != null) {
                this.getModel().setValue("showcolname", fileImportConfigCommonFieldBo.getShowColName(), entryCurrentRowIndex);
                this.getModel().setValue("showcolentity", fileImportConfigCommonFieldBo.getShowColEntity(), entryCurrentRowIndex);
            }
        }

    }

    private void setTargetEntity(PropertyChangedArgs e) {
        // 清空关联字段
        ChangeData changeData = e.getChangeSet()[0];
        int entryCurrentRowIndex = changeData.getRowIndex();
        // The target relation field belongs to the old target entity, so it is cleared at once,
        // before any confirmation.
        this.getModel().setValue("targetrelfield", null, entryCurrentRowIndex);
        Object oldValue = changeData.getOldValue();
        if (oldValue != null) {
            this.getView().showConfirm(FileImportMsgEnum.CHANGE_MAIN_ENTITY_CONFIRM.get(),
                    MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(CHANGE_TARGET_ENTITY_CALL_BACK, this));
            // Both the old target id and its row index are kept, because confirmCallBack must
            // restore the value on the same tree row.
            this.getPageCache().put(TARGET_ENTITY_OLD_VALUE_CACHE_KEY, ((DynamicObject) oldValue).getString("id"));
            this.getPageCache().put(TARGET_ENTITY_OLD_INDEX_CACHE_KEY, String.valueOf(entryCurrentRowIndex));
        }
    }


    private void setFieldNumber(PropertyChangedArgs e) {
        ChangeData changeData = e.getChangeSet()[0];
        int entryCurrentRowIndex = changeData.getRowIndex();
        // 根据字段类型和字段编码从缓存中查询详细信息
        String fieldType = (String) this.getModel().getValue("fieldtype", entryCurrentRowIndex);
        String fieldNumber = (String) this.getModel().getValue("fieldnumber", entryCurrentRowIndex);
        // Details are looked up by field number together with field type; when none are found, the
        // row's other cells are left unchanged.
        FileImportSubSceneBo fileImportSubSceneBo =
                this.fileImportConfigHandler.getPropDetailFormCache(fieldNumber, fieldType);
        if (fileImportSubSceneBo != null) {
            // Each setValue here can fire its own change handler, so num and size go through range
            // checking and specialide is also copied into the scene cells.
            this.getModel().setValue("num", fileImportSubSceneBo.getNum(), entryCurrentRowIndex);
            this.getModel().setValue("size", fileImportSubSceneBo.getSize(), entryCurrentRowIndex);
            this.getModel().setValue("format", fileImportSubSceneBo.getFormat(), entryCurrentRowIndex);
            this.getModel()
                    .setValue("issupportsame", fileImportSubSceneBo.isSupportSame(), entryCurrentRowIndex);
            this.getModel().setValue("specialide", fileImportSubSceneBo.getSpecialIde(), entryCurrentRowIndex);
            // A single allowed file (num ≤ 1) marks the row as single update.
            if (fileImportSubSceneBo.getNum() <= 1) {
                this.getModel().setValue("issingleupdate", true, entryCurrentRowIndex);
            }
            // 获取字段显示值
            this.getModel().setValue("fieldname", this.getFieldNumDisplayName(fieldType, fieldNumber), entryCurrentRowIndex);
        }
    }

    private void setFieldType(PropertyChangedArgs e) {
        // 设置字段类型的时候,自动清理后序值
        ChangeData changeData = e.getChangeSet()[0];
        int entryCurrentRowIndex = changeData.getRowIndex();
        // Changing the type makes the chosen field number and everything derived from it invalid,
        // so they are all cleared.
        this.getModel().setValue("fieldnumber", null, entryCurrentRowIndex);
        this.getModel().setValue("specialide", null, entryCurrentRowIndex);
        // num and size are cleared in init mode, so their change handlers do not run range checks
        // or recompute issingleupdate, which is set explicitly below.
        this.getModel().beginInit();
        this.getModel().setValue("num", null, entryCurrentRowIndex);
        this.getModel().setValue("size", null, entryCurrentRowIndex);
        this.getModel().endInit();
        this.getModel().setValue("format", null, entryCurrentRowIndex);
        this.getModel().setValue("issupportsame", null, entryCurrentRowIndex);
        this.getModel().setValue("specialide", null, entryCurrentRowIndex);
        this.getModel().setValue("issingleupdate", false, entryCurrentRowIndex);
        this.getModel().setValue("fieldname", null, entryCurrentRowIndex);
    }

    /**
     * Values outside 1..maxVal are cleared and reported; e.g. size 600 with maxVal 500 is reset to
     * null and the message shows the range 1 to 500.
     */
    private void checkAndResetValue(String fieldName, int entryCurrentRowIndex, Integer num, int maxVal) {
        if (!checkNumDataScope(num, 1, maxVal)) {
            this.getModel().setValue(fieldName, null, entryCurrentRowIndex);
            String numCheckPattern = ResManager.loadKDString("请输入{0}-{1}数值", "FileImportConfigEditPlugin_0", "hdtc-hrcc-formplugin", new Object[0]);
            // MessageFormat formats numbers with grouping for the default locale, so a bound of
            // 1000 may be shown as "1,000".
            this.getView().showErrorNotification(MessageFormat.format(numCheckPattern, 1, maxVal));
        }
    }

    /**
     * Scans the combo items for the field type and returns the localized caption of the first item
     * whose value equals fieldNumber, or "" when there is no match.
     */
    private String getFieldNumDisplayName(String fieldType, String fieldNumber) {
        List<ComboItem> items = this.fileImportConfigHandler.getAllEntityFileColListByType(fieldType);
        Iterator<ComboItem> iterator = items.iterator();
        while (iterator.hasNext()) {
            ComboItem item = iterator.next();
            String itemValue = item.getValue();
            if (StringUtils.equals(fieldNumber, itemValue)) {
                return item.getCaption().getLocaleValue();
            }
        }
        return "";
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldName = beforeF7SelectEvent.getProperty().getName();
        // A child business domain is only chosen after a business domain; without one the F7 is
        // cancelled with an error.
        if (StringUtils.equals("childbusinessdomain", fieldName)) {
            DynamicObject businessDomain = this.getModel().getDataEntity().getDynamicObject("businessdomain");
            if (businessDomain == null) {
                this.getView().showErrorNotification(FileImportMsgEnum.SELECT_BUSINESS_DOMAIN.get());
                beforeF7SelectEvent.setCancel(true);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (StringUtils.equals(CHANGE_MAIN_ENTITY_CALL_BACK, callBackId)) {
            // Confirming a new main entity clears all three entries and the key fields, because
            // every row depends on the main entity.
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                // Deleting in init mode keeps the entry deletions and the keyfields reset from
                // firing change handlers such as syncToShowEntryEntity; views are refreshed
                // afterwards.
                this.getView().getModel().beginInit();
                this.getModel().deleteEntryData("treeentryentity");
                this.getModel().deleteEntryData("cfgentryentity");
                this.getModel().deleteEntryData("showfieldentryentity");
                this.cleanFieldColValue();
                changeKeyField();
                this.getView().getModel().endInit();
                this.getView().updateView("treeentryentity");
                this.getView().updateView("cfgentryentity");
                this.getView().updateView("showfieldentryentity");
            } else {
                // A non-Yes answer restores the cached old id in init mode, so the restore does
                // not re-enter setMainEntity and prompt again.
                String changeDataStr = this.getPageCache().get(MAIN_ENTITY_OLD_VALUE_CACHE_KEY);
                if (StringUtils.isNotEmpty(changeDataStr)) {
                    this.getView().getModel().beginInit();
                    this.getModel().setValue("mainentity", changeDataStr);
                    this.getView().getModel().endInit();
                    this.getView().updateView("mainentity");
                }
            }

        } else if (StringUtils.equals(CHANGE_TARGET_ENTITY_CALL_BACK, callBackId)) {
            // Confirming a new target entity clears only the field and show-field entries; the
            // relation tree rows stay as they are.
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                this.getView().getModel().beginInit();
                this.getModel().deleteEntryData("cfgentryentity");
                this.getModel().deleteEntryData("showfieldentryentity");
                this.cleanFieldColValue();
                changeKeyField();
                this.getView().getModel().endInit();
                this.getView().updateView("cfgentryentity");
                this.getView().updateView("showfieldentryentity");
            } else {
                String changeDataStr =
                        this.getPageCache().get(TARGET_ENTITY_OLD_VALUE_CACHE_KEY);
                String changeDataIndex = this.getPageCache().get(TARGET_ENTITY_OLD_INDEX_CACHE_KEY);
                // The index is stored together with the id in setTargetEntity, so a non-empty id
                // means the index can be parsed.
                if (StringUtils.isNotEmpty(changeDataStr)) {
                    this.getView().getModel().beginInit();
                    this.getModel().setValue("targetentity", changeDataStr, Integer.parseInt(changeDataIndex));
                    this.getView().getModel().endInit();
                    this.getView().updateView("treeentryentity");
                }
            }

        }
    }

    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
        String fieldKey = cellClickEvent.getFieldKey();
        int row = cellClickEvent.getRow();
        // The relation-field options depend on the entity in the clicked row, so the shared combo
        // is refilled on every click.
        if (StringUtils.equals(fieldKey, "sourcerelfield")) {
            /* 根据从实体类型动态加载关联键字段 */
            Object sourceEntityObj = this.getModel().getValue("sourceentity", row);
            // When the row has no entity, an empty list replaces the options, so none from a
            // previously clicked row remain.
            List<ComboItem> items = new ArrayList<>(10);
            ComboEdit keyFieldEdit = this.getControl("sourcerelfield");
            if (!ObjectUtils.isEmpty(sourceEntityObj)) {
                String entityNumber = ((DynamicObject) sourceEntityObj).getString("number");
                items = this.fileImportConfigHandler.getSingleEntityColList(entityNumber);
            }
            keyFieldEdit.setComboItems(items);

        } else if (StringUtils.equals(fieldKey, "targetrelfield")) {
            /* 根据目标实体类型动态加载关联键字段 */
            List<ComboItem> items = new ArrayList<>(10);
            ComboEdit keyFieldEdit = this.getControl("targetrelfield");
            Object targetEntityObj = this.getModel().getValue("targetentity", row);
            if (!ObjectUtils.isEmpty(targetEntityObj)) {
                String entityNumber = ((DynamicObject) targetEntityObj).getString("number");
                items = this.fileImportConfigHandler.getSingleEntityColList(entityNumber);
            }
            keyFieldEdit.setComboItems(items);

        } else if (StringUtils.equals(fieldKey, "fieldnumber")) {

            ComboEdit keyFieldEdit = this.getControl("fieldnumber");
            String fieldType = (String) this.getModel().getValue("fieldtype", row);
            // Field-number options are the file columns of the row's field type.
            List<ComboItem> items = this.fileImportConfigHandler.getAllEntityFileColListByType(fieldType);
            keyFieldEdit.setComboItems(items);
        } else if (StringUtils.equals(fieldKey, "showcolnumber")) {
            // Column options leave out every column already used in a show-field row, the clicked
            // row's own included, so a column cannot appear twice.
            List<ComboItem> itemList = this.fileImportConfigHandler.getAllEntityColList();
            ComboEdit keyFieldEdit = this.getControl("showcolnumber");
            DynamicObjectCollection showList = this.getModel().getEntryEntity("showfieldentryentity");
            if (CollectionUtils.isNotEmpty(showList)) {
                Set<String> hasDataSet = showList.stream().map(data -> data.getString("showcolnumber")).filter(data -> StringUtils.isNotEmpty(data)).collect(Collectors.toSet());
                keyFieldEdit.setComboItems(itemList.stream().filter(data -> !hasDataSet.contains(data.getValue())).collect(Collectors.toList()));
            } else {
                keyFieldEdit.setComboItems(itemList);
            }
        }
    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {
    }

    /**
     * Derives show-field names and entities from the cache, and fills default num, size and format
     * for file fields that have no valid value yet.
     */
    private void initData() {
        /* 处理显示字段的列显名称和实体类型 */
        DynamicObjectCollection showFieldCollection = this.getModel().getDataEntity().getDynamicObjectCollection("showfieldentryentity");
        if (showFieldCollection != null) {
            for (int index = 0; index < showFieldCollection.size(); index++) {
                String showColNumber =
                        showFieldCollection.get(index).getString("showcolnumber");
                FileImportConfigCommonFieldBo fileImportConfigCommonFieldBo =
                        this.fileImportConfigHandler.getFieldDetailFormCache(showColNumber);
                if (fileImportConfigCommonFieldBo != null) {
                    this.getModel().setValue("showcolname",
                            fileImportConfigCommonFieldBo.getShowColName(),
                            index);
                    this.getModel().setValue("showcolentity",
                            fileImportConfigCommonFieldBo.getShowColEntity(),
                            index);
                }
            }

        }
        /* 处理配置字段，已有的获取数量，大小，格式 */
        DynamicObjectCollection cfgCollection = this.getModel().getDataEntity().getDynamicObjectCollection("cfgentryentity");
        if (cfgCollection != null) {
            for (int index = 0; index < cfgCollection.size(); index++) {
                String fieldType = cfgCollection.get(index).getString("fieldtype");
                this.fileImportConfigHandler.getAllEntityFileColListByType(fieldType);
                String fieldNumber = cfgCollection.get(index).getString("fieldnumber");
                FileImportSubSceneBo fileImportSubSceneBo =
                        this.fileImportConfigHandler.getPropDetailFormCache(fieldNumber, fieldType);
                if (fileImportSubSceneBo != null) {
                    Object oldNum = this.getModel().getValue("num", index);
                    Object oldSize = this.getModel().getValue("size", index);
                    Object oldFormat = this.getModel().getValue("format", index);
                    this.getModel().setValue("num",
                            (ObjectUtils.isEmpty(oldNum) || Integer.parseInt(oldNum + "") < 1) ?
                                    fileImportSubSceneBo.getNum() : oldNum,
                            index);
                    this.getModel().setValue("size",
                            (ObjectUtils.isEmpty(oldSize) || Integer.parseInt(oldSize + "") < 1) ?
                                    fileImportSubSceneBo.getSize() : oldSize, index);
                    // format keeps any non-empty stored value, while issupportsame is always
                    // overwritten from the cached detail.
                    this.getModel().setValue("format",
                            (ObjectUtils.isEmpty(oldFormat) ? fileImportSubSceneBo.getFormat() : oldFormat), index);
                    this.getModel().setValue("issupportsame", fileImportSubSceneBo.isSupportSame(), index);

                }
            }
        }

    }

    /**
     * 向上插入判空
     * @param currentRow    当前的行
     */
    private boolean validateAndGetInsertTip(DynamicObject currentRow) {
       List<String> fieldNameList = Lists.newArrayListWithExpectedSize(3);
        if (currentRow.get("sourcerelfield") == null) {
            fieldNameList.add(FileImportMsgEnum.ENTITY_FIELD_TIP.get());
        }
        if (currentRow.get("targetentity") == null) {
            fieldNameList.add(FileImportMsgEnum.REL_ENTITY_NAME_TIP.get());
        }
        if (currentRow.get("targetrelfield") == null) {
            fieldNameList.add(FileImportMsgEnum.REL_ENTITY_FIELD_TIP.get());
        }
        if(CollectionUtils.isEmpty(fieldNameList)) {
            return true;
        }
        this.getView().showTipNotification(FileImportMsgEnum.PLEASE_WRITE_TIP.get() + fieldNameList.stream().collect(Collectors.joining(",")));
        return false;
    }

    /**
     * Finds the tree row whose id equals the given id; it throws NoSuchElementException when no
     * row matches, so callers must pass an existing id.
     */
    private DynamicObject getRowById(Long id) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("treeentryentity");
        return entryEntity.stream().filter(entry -> id == entry.getLong("id")).findFirst().get();
    }


    /**
     * Walks up through pid links until pid 0, adding one per step; e.g. a row two levels under a
     * top-level row, started with layer 1, returns 3.
     */
    private int getCurrentLayer(Long id, DynamicObjectCollection treeEntry, int layer) {
        if (id != 0) {
            layer++;
            /* 寻找父id所在的行 */
            DynamicObject parentNode = treeEntry.stream().filter(node -> id.compareTo(node.getLong("id")) == 0).findFirst().get();
            return this.getCurrentLayer(parentNode.getLong("pid"), treeEntry, layer);
        } else {
            return layer;
        }
    }

    private boolean validateMainEntity() {
        // The main entity's id is read as a string; an empty result means no main entity has been
        // chosen.
        String mainEntityId = this.getView().getModel().getDataEntity().getString("mainentity.id");
        if (StringUtils.isEmpty(mainEntityId)) {
            this.getView().showErrorNotification(FileImportMsgEnum.MAIN_ENTITY_EMPTY.get());
            return false;
        }
        return true;
    }

    /**
     * Locks or unlocks only the three relation cells of the given 0-based row; the source entity
     * cell is not touched.
     */
    private void enableOrDisableRelTreeRow(Boolean enable, int index) {
        this.getView()
                .setEnable(enable, index,
                        new String[]{"targetentity", "sourcerelfield", "targetrelfield"});
    }

    private void changeKeyField() {
        // Replaces the keyfields options with the handler's full column list each time it is
        // called.
        List<ComboItem> itemList = this.fileImportConfigHandler.getAllEntityColList();
        ComboEdit keyFieldEdit = this.getControl("keyfields");
        keyFieldEdit.setComboItems(itemList);
    }

    private void cleanFieldColValue() {
        // Clears the key fields and refreshes that control so the cleared value is shown.
        this.getView().getModel().setValue("keyfields", null);
        this.getView().updateView("keyfields");
    }

    /**
     * 同步key字段到显示字段
     * @param oldValue  原值
     * @param newValue  新值
     */
    private void syncToShowEntryEntity(String oldValue, String newValue) {
        DynamicObjectCollection showColEntryEntity = this.getModel().getEntryEntity("showfieldentryentity");
        List<DynamicObject> remainEntryEntityList = new ArrayList<>(10);
        // 清理下多余的数据，这里不能全部删除
        if (CollectionUtils.isNotEmpty(showColEntryEntity)) {
            // Rows whose column was among the old key fields are dropped, since the new key fields
            // recreate them; other rows are kept as they are.
            Set<String> oldValueSet = Arrays.stream(StringUtils.isEmpty(oldValue) ? new String[0] : oldValue.split(","))
                    .filter(data -> StringUtils.isNotEmpty(data)).collect(Collectors.toSet());
            remainEntryEntityList = showColEntryEntity.stream().filter(showCol -> {
                return !oldValueSet.contains(showCol.getString("showcolnumber"));
            }).collect(Collectors.toList());
        }
        // The entry is emptied and refilled in init mode, so writing showcolnumber does not fire
        // setShowColNumber for each row; name and entity are written directly instead.
        this.getModel().beginInit();
        this.getModel().deleteEntryData("showfieldentryentity");
        // 当前新赋值
        if (StringUtils.isNotEmpty(newValue) || CollectionUtils.isNotEmpty(remainEntryEntityList)) {
            List<String> newValueList = Arrays.stream(StringUtils.isEmpty(newValue) ? new String[0] : newValue.split(","))
                    .filter(data -> StringUtils.isNotEmpty(data))
                    .collect(Collectors.toList());
            // Creates one row per new key field plus one per kept row before any values are
            // written.
            this.getModel().batchCreateNewEntryRow("showfieldentryentity", newValueList.size() + remainEntryEntityList.size());
            // A lambda can only capture effectively final variables, so the row counter is held in
            // an AtomicInteger.
            AtomicInteger index = new AtomicInteger();
            newValueList.stream().forEach(keyStr -> {
                this.getModel().setValue("showcolnumber", keyStr, index.get());
                FileImportConfigCommonFieldBo fileImportConfigCommonFieldBo =
                        this.fileImportConfigHandler.getFieldDetailFormCache(keyStr);
                if (fileImportConfigCommonFieldBo != null) {
                    this.getModel().setValue("showcolname",
                            fileImportConfigCommonFieldBo.getShowColName(),
                            index.get());
                    this.getModel().setValue("showcolentity",
                            fileImportConfigCommonFieldBo.getShowColEntity(),
                            index.get());
                }
                index.getAndIncrement();
            });
            if (CollectionUtils.isNotEmpty(remainEntryEntityList)) {
                remainEntryEntityList.stream().forEach(remainEntry -> {
                    // Kept rows take their stored number, name and entity, placed after the
                    // key-field rows.
                    this.getModel().setValue("showcolnumber", remainEntry.get("showcolnumber"), index.get());
                    this.getModel().setValue("showcolname", remainEntry.get("showcolname"), index.get());
                    this.getModel().setValue("showcolentity", remainEntry.get("showcolentity"), index.get());
                    index.getAndIncrement();
                });
            }
        }
        this.getModel().endInit();
        this.getView().updateView("showfieldentryentity");
    }


}
