/*
 * Runs a dialog for building a tree of related-entity rows for the entity number the caller passes
 * in; each row links a source entity and field to a target entity and field. Binding either starts
 * a single root row for that entity or restores that entity's rows from a serialized map passed in
 * the custom parameters. On confirm, required fields are checked and the assembled rows are
 * returned to the parent. A page-cache mark then tells the close handler not to return again, so
 * closing by any other path returns Boolean.TRUE instead. Tree editing, combo loading and row
 * locking come from ConfigItemCommonEditPlugin.
 */
package kd.hdtc.hrcc.formplugin.web.transferconf.scheme;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.hdtc.hrcc.common.MsgEnum.BizModeMsgEnum;
import kd.hdtc.hrcc.formplugin.web.utils.CommonPageUtils;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class AddRelEntityConfF7EditPlugin extends ConfigItemCommonEditPlugin {

    /**
     * Page-cache key that holds "false" only once confirm has returned data; an empty value at
     * close means the dialog was left without confirming.
     */
    private static final String CLOSE_MARK = "closemark";

    @Override
    public void beforeBindData(EventObject e) {

        super.beforeBindData(e);

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The caller must supply entitynumber. It is cached so the parent class's newentry
        // handling uses it as the source entity of new top-level rows instead of reading
        // bizentity.
        String entityNumber = customParams.get("entitynumber").toString();
        this.getView().getPageCache().put("entitynumber", entityNumber);


        Object resultTreeMapObj = customParams.get("resultTreeMap");
        if(ObjectUtils.isEmpty(resultTreeMapObj)){
            handleFirstAddRelEntity(entityNumber);
        }else{
            // The parameter is a Base64-serialized map from entity number to a list of row maps
            // (field key to value); only the list for the current entity is used.
            Map<String, List<Map<String, Object>>> resultTreeMap = (Map<String, List<Map<String, Object>>>) SerializationUtils.deSerializeFromBase64(resultTreeMapObj.toString());
            List<Map<String, Object>> resultTreeList = resultTreeMap.get(entityNumber);
            // No stored rows for this entity is handled like a first visit: one root row whose
            // source is the current entity.
            if(CollectionUtils.isEmpty(resultTreeList)){
                handleFirstAddRelEntity(entityNumber);
                return;
            }else{
                DynamicObjectCollection treeEntry = this.getModel().getEntryEntity("treeentryentity");
                //原配置清空
                treeEntry.clear();
                resultTreeList.forEach(rowMap->{
                    //行数据
                    DynamicObject dyc = new DynamicObject(treeEntry.getDynamicObjectType());
                    rowMap.entrySet().forEach(entry -> {
                        // Map keys are copied straight onto the row as property names, so they
                        // must match treeentryentity's fields.
                        dyc.set(entry.getKey(),entry.getValue());
                    });
                    treeEntry.add(dyc);

                    DynamicObject sourceEntity = dyc.getDynamicObject("sourceentity");
                    String sourceRelField = dyc.getString("sourcerelfield");
                    DynamicObject targetEntity = dyc.getDynamicObject("targetentity");
                    String targetRelField = dyc.getString("targetrelfield");
                    int seq = dyc.getInt("seq");
                    // There is one combo control per column, so its items are reloaded from this
                    // row's entity before the stored value is set; after the loop the items left
                    // in place belong to the last restored row.
                    ComboEdit relFieldEdit = this.getControl("sourcerelfield");
                    relFieldEdit.setComboItems(CommonPageUtils.initComboFieldVal(sourceEntity.getString("number")));
                    // seq is 1-based while setValue takes a row index, so a row with seq 3 is
                    // written to index 2.
                    this.getModel().setValue("sourcerelfield",sourceRelField,seq-1);
                    relFieldEdit = this.getControl("targetrelfield");
                    relFieldEdit.setComboItems(CommonPageUtils.initComboFieldVal(targetEntity.getString("number")));
                    this.getModel().setValue("targetrelfield",targetRelField,seq-1);
                    this.getModel().setValue("reldeffilter", dyc.getString("reldeffilter"), seq-1);

                    this.getModel().setValue("relenmicroservice", dyc.getDynamicObjectCollection("relenmicroservice"), seq-1);
                });
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {

        super.afterBindData(e);

        //明细默认全部展开
        TreeEntryGrid treeEntryGrid = this.getControl("treeentryentity");
        treeEntryGrid.setCollapse(false);
        //锁住上级明细的下级字段编辑
        lockTreeLayer();
    }

    private void handleFirstAddRelEntity(String entityNumber) {
        DynamicObjectCollection treeEntry = this.getModel().getEntryEntity("treeentryentity");
        // Relies on the entry already holding a default first row; that row's source entity is set
        // to the entity looked up by number.
        treeEntry.get(0).set("sourceentity",configItemDomainService.getBosEntityObjectByNumber(entityNumber));

        ComboEdit sourceRelFieldEdit = this.getControl("sourcerelfield");
        // Loads the field options of the same entity into the sourcerelfield combo so the root
        // row's relation field can be picked at once.
        sourceRelFieldEdit.setComboItems(CommonPageUtils.initComboFieldVal(entityNumber));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate formOperate = (AbstractOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        DynamicObjectCollection treeEntry = this.getModel().getEntryEntity("treeentryentity");

        // Only confirm is handled here; newentry, insertentry and deleteentry were already
        // processed by the super call.
        if (HRStringUtils.equals("confirm", operateKey)) {
            // A non-empty tip lists the missing required values; the operation is then cancelled
            // and the dialog stays open.
            String msgTip = configItemDomainService.getRelEntityRequireMsgTip(treeEntry);
            if (HRStringUtils.isNotEmpty(msgTip)) {
                args.setCancel(Boolean.TRUE);
                this.getView().showMessage(BizModeMsgEnum.MISS_REQUIERD_TIP.get(), msgTip, MessageTypes.Default);
                return;
            }
            DynamicObjectCollection treeList = this.getModel().getEntryEntity("treeentryentity");
            // The assembled form of every current row is returned to the parent before the mark is
            // set and the view closed.
            this.getView().returnDataToParent(configItemDomainService.assembleReturnInfo(treeList));
            //标记已返回数据，关闭时不再返回
            this.getView().getPageCache().put(CLOSE_MARK, "false");
            this.getView().close();
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String closeMark = this.getView().getPageCache().get(CLOSE_MARK);
        // Any close that was not preceded by a successful confirm returns Boolean.TRUE rather than
        // row data, so the parent can tell the two apart.
        if (HRStringUtils.isEmpty(closeMark)) {
            this.getView().returnDataToParent(Boolean.TRUE);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
    }


    @Override
    protected String getRelTargetKeyFieldsKey() {
        String formId = this.getView().getFormShowParameter().getFormId();
        // When the form is hrcc_addrelentityconff7 the target key combo is relkeyfields; any other
        // form using this plugin clears and reloads keyfields when the target entity changes.
        if(StringUtils.equals("hrcc_addrelentityconff7",formId)){
            return "relkeyfields";
        }
        return "keyfields";
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
    }
}
