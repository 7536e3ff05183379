/*
 * Provides shared behavior for config-item forms that edit treeentryentity, a tree whose rows link
 * a source entity and field to a target entity and field through id, pid and seq. Forms not opened
 * as new are forced into view status. New and inserted rows take the parent row's target entity as
 * their source. Insertion requires the current row's relation fields and stops at five layers, and
 * any row that has children has its target and relation fields locked until its last child is
 * deleted. Entity F7 lists are restricted to basedata model types, cell clicks reload
 * relation-field combos from the row's entity, and changing the target entity resets the row's
 * dependent fields. Subclasses pick the key-field name through getRelTargetKeyFieldsKey and call
 * lockTreeLayer after binding.
 */
package kd.hdtc.hrcc.formplugin.web.transferconf.scheme;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.domain.transfer.configitem.IConfigItemDomainService;
import kd.hdtc.hrcc.common.MsgEnum.BizModeMsgEnum;
import kd.hdtc.hrcc.common.constants.ConfigItemConstants;
import kd.hdtc.hrcc.formplugin.web.utils.CommonPageUtils;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;
import kd.hdtc.hrdbs.formplugin.web.HDTCDataBaseEdit;
import kd.hr.hbp.common.util.HRStringUtils;

public class ConfigItemCommonEditPlugin extends HDTCDataBaseEdit implements BeforeF7SelectListener, CellClickListener {

    /**
     * Obtained once per plugin instance and shared with subclasses for entity lookup,
     * required-field checks, layer depth, return data and order values.
     */
    IConfigItemDomainService configItemDomainService = ServiceFactory.getService(IConfigItemDomainService.class);

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {

        super.preOpenForm(args);

        FormShowParameter formShowParameter = args.getFormShowParameter();
        // Every status other than ADDNEW, such as EDIT, is replaced with VIEW before the form
        // opens.
        if (!OperationStatus.ADDNEW.equals(formShowParameter.getStatus())) {
            formShowParameter.setStatus(OperationStatus.VIEW);
        }
    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // Both entity F7 fields route to beforeF7Select, and grid cell clicks route to cellClick
        // on this same instance.
        BasedataEdit sourceEntity = this.getView().getControl("sourceentity");
        sourceEntity.addBeforeF7SelectListener(this);
        BasedataEdit targetEntity = this.getView().getControl("targetentity");
        targetEntity.addBeforeF7SelectListener(this);

        EntryGrid entryGrid = this.getView().getControl("treeentryentity");
        entryGrid.addCellClickListener(this);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate formOperate = (AbstractOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        DynamicObjectCollection treeEntry = this.getModel().getEntryEntity("treeentryentity");
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("treeentryentity");
        // The current row's pid identifies its parent row; null or 0 means the row is top-level.
        Long pid = (Long) getModel().getValue("pid", entryCurrentRowIndex);

        if (HRStringUtils.equals(operateKey, "newentry")) {
            // The platform's own newentry is cancelled so that only the row created below is
            // added.
            args.setCancel(true);

            //有上级明细时在上级明细位置插入行，否则新增首层明细
            if (pid != null && !pid.equals(0L)) {
                // The parent must exist among the rows; the new row is inserted at the parent's
                // index (seq 2 gives index 1) and inherits the parent's target entity as its
                // source.
                DynamicObject parentNode = treeEntry.stream().filter(node -> pid.compareTo(node.getLong("id")) == 0).findFirst().get();
                int newRow = this.getModel().insertEntryRow("treeentryentity", parentNode.getInt("seq") - 1);
                this.getModel().setValue("sourceentity", parentNode.getDynamicObject("targetentity"), newRow);
            } else {
                // Top-level rows use the entity number cached by the dialog subclass, falling back
                // to the main record's bizentity.
                String entityNumber = this.getView().getPageCache().get("entitynumber");
                if (HRStringUtils.isEmpty(entityNumber)) {
                    entityNumber = this.getModel().getDataEntity().getDynamicObject("bizentity").getString("number");
                }
                int newEntryRow = this.getModel().createNewEntryRow("treeentryentity");
                this.getModel().setValue("sourceentity", configItemDomainService.getBosEntityObjectByNumber(entityNumber), newEntryRow);
            }

        } else if (HRStringUtils.equals("insertentry", operateKey)) {

            // Missing relation fields on the current row cancel the insert, and the layer check is
            // then skipped.
            if(handleInsertTip(args, entryCurrentRowIndex)){
                return;
            }

            // Depth is counted from the current row's pid; a reported depth of 5 or more cancels
            // the insert with a tip.
            if (configItemDomainService.getCurrentLayer(pid, treeEntry, 0) >= 5) {
                args.setCancel(true);
                this.getView().showTipNotification(BizModeMsgEnum.INSERT_UP_TO_FIVE_LAYERS.get());
            }
        } else if (HRStringUtils.equals("deleteentry", operateKey)) {
            // Top-level rows have no parent whose fields need unlocking.
            if(pid == null || pid == 0){
                return;
            }
            //删除最后明细时，则释放上级明细锁住的编辑的下级目标实体字段
            long subCount = treeEntry.stream().filter(entry -> entry.getLong("pid") == pid).count();
            if(subCount==1){
                this.getView().setEnable(Boolean.TRUE, getParentRowByPid(pid)-1, "targetentity", "sourcerelfield", "targetrelfield");
            }
        }
    }

    private boolean handleInsertTip(BeforeDoOperationEventArgs args, int entryCurrentRowIndex){
        // Collects the labels of the empty fields; with sourcerelfield and targetentity empty, the
        // tip is PLEASE_WRITE_TIP followed by those two labels joined by "、". Returns true only
        // when it has cancelled the operation.
        List<String> fieldNameList = Lists.newArrayListWithCapacity(3);
        if(getModel().getValue("sourcerelfield", entryCurrentRowIndex)==null) {
            fieldNameList.add(BizModeMsgEnum.ENTITY_FIELD_TIP.get());
        }
        if (getModel().getValue("targetentity", entryCurrentRowIndex) == null) {
            fieldNameList.add(BizModeMsgEnum.REL_ENTITY_NAME_TIP.get());
        }
        if (getModel().getValue("targetrelfield", entryCurrentRowIndex) == null) {
            fieldNameList.add(BizModeMsgEnum.REL_ENTITY_FIELD_TIP.get());
        }
        if(CollectionUtils.isEmpty(fieldNameList)){
            return false;
        }
        args.setCancel(true);
        this.getView().showTipNotification(BizModeMsgEnum.PLEASE_WRITE_TIP.get()
                                                   + fieldNameList.stream().collect(Collectors.joining("、")));
        return true;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        DynamicObjectCollection treeEntry = this.getModel().getEntryEntity("treeentryentity");
        // After insertentry, the current row is treated as the new child row, and its pid
        // identifies the parent to copy from and lock.
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("treeentryentity");
        Long pid = (Long) getModel().getValue("pid", entryCurrentRowIndex);
        if (HRStringUtils.equals("insertentry", operateKey)) {
            DynamicObject parentNode = treeEntry.stream().filter(node -> pid.compareTo(node.getLong("id")) == 0).findFirst().get();
            // Chains the tree: the child's source entity is the parent's target entity, and the
            // parent's target and relation fields are locked while it has children.
            this.getModel().setValue("sourceentity", parentNode.getDynamicObject("targetentity"),entryCurrentRowIndex);
            //有下级明细时，锁住上级明细的目标实体和关联字段
            this.getView().setEnable(Boolean.FALSE, getParentRowByPid(pid)-1, "targetentity", "sourcerelfield", "targetrelfield");
        }
    }

    /**
     * 根据pid获取父节点实体上的序号
     */
    private int getParentRowByPid(Long pid) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("treeentryentity");
        // Returns the 1-based seq of the row whose id equals pid, so callers subtract 1 to get a
        // row index; pid must be the id of an existing row.
        Optional<Integer> seq = entryEntity.stream().filter(entry -> pid == entry.getLong("id")).map(entry -> entry.getInt("seq")).findFirst();
        return seq.get();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The Optional chain yields null for a missing event or property, which matches neither
        // entity field and leaves the F7 untouched.
        String sourceName = Optional.ofNullable(beforeF7SelectEvent)
                                    .map(BeforeF7SelectEvent::getProperty)
                                    .map(IMetadata::getName)
                                    .orElse(null);
        if (HRStringUtils.equals(sourceName, "sourceentity") || HRStringUtils.equals(sourceName, "targetentity")) {
            ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            listShowParameter.setCaption(BizModeMsgEnum.ENTITY_OBJECT_LIST.get());
            List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
            // Only entities whose modeltype is in BASEDATA_TYPE_LIST are offered for the source
            // and target entity fields.
            qFilters.add(new QFilter("modeltype", "in", ConfigItemConstants.BASEDATA_TYPE_LIST));
            qFilters.add(new QFilter("tablename","!=",""));
        }
    }

    @Override
    public void cellClick(CellClickEvent evt) {
        String fieldKey = evt.getFieldKey();
        int row = evt.getRow();
        //  获取字段值列表
        if (HRStringUtils.equals(fieldKey, "sourcerelfield")) {
            Object sourceEntityObj = this.getModel().getValue("sourceentity", row);
            if (ObjectUtils.isEmpty(sourceEntityObj)) {
                return;
            }
            String entityNumber = ((DynamicObject) sourceEntityObj).getString("number");
            this.getModel().getValue("pid", row);
            ComboEdit sourceRelFieldEdit = this.getControl("sourcerelfield");
            sourceRelFieldEdit.setComboItems(CommonPageUtils.getRelEntityComboFieldVal(entityNumber));
        } else if (HRStringUtils.equals(fieldKey, "targetrelfield")) {
            Object targetEntityObj = this.getModel().getValue("targetentity", row);
            if (ObjectUtils.isEmpty(targetEntityObj)) {
                return;
            }
            String entityNumber = ((DynamicObject) targetEntityObj).getString("number");
            ComboEdit targetRelFieldEdit = this.getControl("targetrelfield");
            targetRelFieldEdit.setComboItems(CommonPageUtils.getRelEntityComboFieldVal(entityNumber));
        } else if (HRStringUtils.equals(fieldKey, "relkeyfields")) {
            Object targetEntityObj = this.getModel().getValue("targetentity", row);
            if (ObjectUtils.isEmpty(targetEntityObj)) {
                return;
            }
            String entityNumber = ((DynamicObject) targetEntityObj).getString("number");
            ComboEdit relKeyFieldEdit = this.getControl("relkeyfields");
            // Key fields take their options from initComboFieldVal, while the two relation fields
            // use getRelEntityComboFieldVal.
            relKeyFieldEdit.setComboItems(CommonPageUtils.initComboFieldVal(entityNumber));

        }
    }

    @Override
    public void cellDoubleClick(CellClickEvent evt) {
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        // A new target entity invalidates the target relation field and key fields of the current
        // row, so both are cleared before options are reloaded.
        if (HRStringUtils.equals(propertyName, "targetentity")) {
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("treeentryentity");
            this.getModel().setValue("targetrelfield", null, entryCurrentRowIndex);
            //  清空目标关键字
            String targetKeyFieldsKey = getRelTargetKeyFieldsKey();
            this.getModel().setValue(targetKeyFieldsKey, null, entryCurrentRowIndex);
            // Only the first change in the set is read, while writes go to the current row index
            // rather than the changed row.
            ChangeData changeData = e.getChangeSet()[0];
            Object newValue = changeData.getNewValue();
            if (newValue != null) {
                DynamicObject targetDyn = (DynamicObject) newValue;
                ComboEdit keyFieldEdit = this.getControl(targetKeyFieldsKey);
                String relEntityNumber = targetDyn.getString("number");
                keyFieldEdit.setComboItems(CommonPageUtils.initComboFieldVal(relEntityNumber));

                // The control and history flags are derived from the new target entity's metadata;
                // clearing the target leaves them unchanged.
                this.getModel().setValue("reliscontrolentity", MetadataUtils.checkBaseDataCtrl(relEntityNumber), entryCurrentRowIndex);
                this.getModel().setValue("relishismod", MetadataUtils.hisEntity(relEntityNumber), entryCurrentRowIndex);
            }
        }
        if (HRStringUtils.equals(propertyName, "group")) {
            // Changing group recomputes orderfield from the whole current data entity.
            this.getModel().setValue("orderfield", configItemDomainService.queryNewConfigItemOrderField(this.getModel().getDataEntity()));
        }
    }

    /**
     * Default target key field used when the target entity changes; subclasses return another key
     * for forms with a different field.
     */
    protected String getRelTargetKeyFieldsKey(){
        return "relkeyfields";
    }

    /**
     * 锁住有下级明细的上级明细的目标实体和关联字段
     */
    protected void lockTreeLayer(){
        DynamicObjectCollection treeEntry = this.getModel().getEntryEntity("treeentryentity");
        // Maps id to seq, then collects the seq of every row that is some row's parent. With rows
        // id 10 seq 1, id 11 pid 10 and id 12 pid 10, the set is {1} and row index 0 is locked;
        // the set keeps a parent with many children to one entry.
        Map<Long, Integer> treeMap = treeEntry.stream().collect(Collectors.toMap(node -> node.getLong("id"), node -> node.getInt("seq")));
        Set<Integer> seqSet = Sets.newHashSetWithExpectedSize(treeEntry.size());
        treeEntry.forEach(node ->{
            long pid = node.getLong("pid");
            Integer seq = treeMap.get(pid);
            if(seq != null){
                seqSet.add(seq);
            }
        });
        seqSet.forEach(seq -> this.getView().setEnable(Boolean.FALSE, seq-1, "targetentity", "sourcerelfield", "targetrelfield"));
    }
}
