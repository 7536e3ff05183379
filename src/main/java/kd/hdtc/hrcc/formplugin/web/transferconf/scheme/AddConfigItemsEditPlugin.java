/*
 * Backs the page that adds configuration items. Each row of the entry grid names a main entity,
 * and choosing one fills the rest of the row from entity metadata and the config-item domain
 * service. Entities come in through a filtered chooser opened from the toolbar or through the
 * row's F7 field. Related entities for each row are picked in a modal tree dialog, and the results
 * are kept in the page cache under resultTreeMap as a Base64-serialized map from entity number to
 * tree nodes. That cache is passed to the dialog when it reopens, trimmed when a row is deleted,
 * and copied into relentityinfo just before save. Saving is blocked when the grid is empty or when
 * config numbers repeat on the page or already exist in the database, and a successful save
 * refreshes the parent view.
 */
package kd.hdtc.hrcc.formplugin.web.transferconf.scheme;

import com.google.common.base.Joiner;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.common.utils.confItem.ConfItemUtils;
import kd.hdtc.hrcc.business.domain.transfer.configitem.IConfigItemDomainService;
import kd.hdtc.hrcc.business.domain.transfer.entity.IConfigItemEntityService;
import kd.hdtc.hrcc.common.MsgEnum.BizModeMsgEnum;
import kd.hdtc.hrcc.common.constants.ConfigItemConstants;
import kd.hdtc.hrcc.common.constants.HRCCConstants;
import kd.hdtc.hrcc.common.util.ShowParameterUtil;
import kd.hdtc.hrcc.formplugin.web.utils.CommonPageUtils;
import kd.hdtc.hrdbs.business.entity.CommonEntityServiceFactory;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;
import kd.hdtc.hrdbs.formplugin.web.HDTCDataBaseEdit;
import kd.sdk.hr.hbp.business.helper.timeline.TimelineServiceHelper;

/**
 * Handles F7 opening on the main entity field and cell clicks in the entry grid. Toolbar clicks,
 * text-field clicks, operations and dialog returns reach it through the inherited form plugin
 * hooks.
 */
public class AddConfigItemsEditPlugin extends HDTCDataBaseEdit implements BeforeF7SelectListener, CellClickListener {

    private static final Log LOG = LogFactory.getLog(AddConfigItemsEditPlugin.class);
    /**
     * Domain service used for the duplicate check against stored items, for a row's related config
     * items, for the write-back value of related entities, and for the set of config numbers that
     * already exist.
     */
    private IConfigItemDomainService configItemDomainService = ServiceFactory.getService(IConfigItemDomainService.class);
    /**
     * Queried in itemClick for the enabled config items that the entity chooser must exclude.
     */
    private final IConfigItemEntityService configItemEntityService =
            ServiceFactory.getService(IConfigItemEntityService.class);
    /**
     * Used only to create blank entity-object records whose id and number are set to an entity
     * number, so the bizentity F7 field can hold a chosen entity without a query.
     */
    private final IBaseEntityService bosEntityService = CommonEntityServiceFactory.getEntityService("bos_entityobject");
    /**
     * Queried through its cache for form metadata while itemClick builds the exclusion filter of
     * the entity chooser.
     */
    private final IBaseEntityService bosFormService = CommonEntityServiceFactory.getEntityService("bos_formmeta");
    /**
     * Key of the page-entry parameter field, and also of the text control whose click opens the
     * parameter dialog.
     */
    private static final String PAGE_ENTER_PARAM = "pageenterparam";
    /**
     * Flag kept in the form's custom parameters. Once it is present, propertyChanged no longer
     * reacts to bizentity, so restoring an old value is not handled as a new selection.
     */
    private static final String BIZ_ENTITY_CHG = "bizEntityChg";
    /**
     * Action id that ties the entity chooser opened from additem to its branch in closedCallBack.
     */
    private static final String CHOOSE_ENTITY_NUMBER_ACTION_ID = "chooseEntityNumber";

    /**
     * Wires the listeners the later handlers depend on: F7 opening on bizentity goes to
     * beforeF7Select, grid cell clicks go to cellClick, clicks on the page-entry text field go to
     * click, and toolbar clicks go to itemClick.
     */
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // 编辑界面  主实体F7字段
        BasedataEdit bizEntity = this.getView().getControl("bizentity");
        bizEntity.addBeforeF7SelectListener(this);

        // 编辑界面 关联配置项实体分录
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        entryGrid.addCellClickListener(this);

        // 页面入口参数
        TextEdit paramEdit = this.getView().getControl(PAGE_ENTER_PARAM);
        paramEdit.addClickListener(this);

        super.addItemClickListeners(new String[]{"advcontoolbarap"});
    }

    /**
     * Three operations are handled. addrelentity opens the tree dialog for the current row.
     * deleteentry drops that row's entry from the resultTreeMap cache before the row itself is
     * removed. save runs the checks and then copies the cache into relentityinfo.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // 单据操作事件
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        if (StringUtils.equals(operateKey, "addrelentity")) {
            // 关联配置项实体
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            Object bizEntityObj = this.getModel().getValue("bizentity", entryCurrentRowIndex);
            // An empty value means the current row has no entity chosen. Cancelling here keeps the
            // tree dialog from opening without an entity number.
            if (ObjectUtils.isEmpty(bizEntityObj)) {
                // 请先填写或选择配置项实体名称
                this.getView().showTipNotification(BizModeMsgEnum.WRITE_ENTITY_NAME_TIP.get());
                args.setCancel(true);
                return;
            }
            // 展开F7选择弹框
            this.showRelEntityF7Page((DynamicObject) bizEntityObj);
        } else if (StringUtils.equals(operateKey, "deleteentry")) {
            // 删除行，移除页面缓存中一条记录
            this.removePageCacheRecord();
        }else if(StringUtils.equals("save",operateKey)){
            // 保存前校验
            if(this.saveBeforeCheck(args)){
                // A true result means the save is already cancelled, so relentityinfo is left
                // untouched.
                return;
            }

            // 缓存中对应的树形结构存入表单字段
            this.getModel().setValue("relentityinfo",this.getPageCache().get("resultTreeMap"));
        }

    }
    /*********************************************保存前校验逻辑****************************************************/
    /**
     * 保存校验
     *
     * @param args 事件参数
     * @return 校验逻辑是否通过
     */
    private boolean saveBeforeCheck(BeforeDoOperationEventArgs args) {
        //获取分录
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        // An empty grid fails at once and skips the duplicate checks. The true result tells
        // beforeDoOperation not to write relentityinfo.
        if(entryEntity.size() == 0){
            args.setCancel(true);
            //【关联配置项实体】分录不能为空
            this.getView().showErrorNotification(BizModeMsgEnum.ENTRY_ENTITY_IS_EMPTY.get());
            return true;
        }
        // 获取配置项实体编号和行号Map
        Map<String, String> numberRowMappingMap = entryEntity.stream().collect(Collectors.toMap(o -> o.getString("seq"), entry -> entry.getString("confignumber")));
        // The map built above keys each row's seq to its confignumber, so one config number can
        // appear under several seq keys. Both checks append lines to sb, and if sb is still empty
        // after them the save goes ahead.
        StringBuilder sb = new StringBuilder();
        // 1.1 以界面实体为维度检查是否有重复的实体
        this.checkPageRepeat(entryEntity,numberRowMappingMap, sb);
        // 1.2 以数据库为维度检查是否有重复的实体
        this.checkDbRepeat(numberRowMappingMap, sb);
        // 2.1 提示错误信息
        if(StringUtils.isEmpty(sb.toString())){
            return false;
        }
        // All collected errors are shown together in the operation-result form built by
        // CommonPageUtils, with sb as the message body, and the save is then cancelled.
        Map<String,Object> paramsMap = Maps.newHashMapWithExpectedSize(HRCCConstants.MAP_SIZE);
        paramsMap.put("operateName",BizModeMsgEnum.SUCCESS.get());
        paramsMap.put("title",BizModeMsgEnum.SAVE_FAIL.get());
        paramsMap.put("errorMsg",sb.toString());
        this.getView().showForm(CommonPageUtils.showOperationResult(paramsMap));
        // 终止保存
        args.setCancel(true);
        return true;
    }

    /**
     * 界面配置项实体重复检查
     * @param entryEntity 配置项实体分录信息
     * @param numberRowMappingMap 配置项编号Map
     * @param sb  错误信息
     */
    private void checkPageRepeat(DynamicObjectCollection entryEntity, Map<String, String> numberRowMappingMap, StringBuilder sb) {
        // Counts each config number across rows and keeps those seen more than once. For example,
        // seq 1, 2 and 3 holding c_a, c_b and c_a give the counts c_a=2 and c_b=1, so only c_a is
        // a duplicate.
        Map<String, Long> frequencyMap = numberRowMappingMap.values().stream()
                .collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));
        List<String> duplicatesList = frequencyMap.entrySet().stream()
                .filter(entry -> entry.getValue() > 1)
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
        if(CollectionUtils.isEmpty(duplicatesList)){
            return;
        }
        // Groups the seq keys of each duplicate number. In the example, c_a maps to 1 and 3 in the
        // map's iteration order, which yields one message line that names c_a with its rows joined
        // by 、.
        Map<String, List<String>> repeatNumberMap = Maps.newHashMapWithExpectedSize(entryEntity.size());
        numberRowMappingMap.entrySet().forEach(entry -> {
            //获取配置项实体编号
            String number = entry.getValue();
            if(!duplicatesList.contains(number)){
                return;
            }
            // The first seq found for a number creates its list, and later ones are appended to
            // that list.
            List<String> numberList = repeatNumberMap.get(number);
            if(CollectionUtils.isNotEmpty(numberList)){
                numberList.add(entry.getKey());
            }else{
                repeatNumberMap.put(number, new ArrayList<String>(){{add(entry.getKey());}});
            }

        });
        // Writes one line per duplicate number, each ending in CRLF so the result form shows the
        // lines separately.
        repeatNumberMap.forEach((key,value) -> sb.append(String.format(Locale.ROOT,BizModeMsgEnum.CONFIG_ITEM_REPEAT_TIP.get(),key,String.join("、",value))).append("\r\n"));

    }

    /**
     * 数据库层面配置项实体重复检查
     * @param numberRowMappingMap 配置项编号Map
     * @param sb 错误信息
     */
    private void checkDbRepeat(Map<String, String> numberRowMappingMap,StringBuilder sb) {
        // Looks up stored config items whose confignumber matches any number on the page. The
        // numbers pass through a HashSet first, so each is queried once.
        Collection<String>  confItemNumberCollection = numberRowMappingMap.values();
        DynamicObject[] configItemNumberArr = configItemDomainService.getConfigItemInfoByConfigItemNumbers(new HashSet<>(confItemNumberCollection));
        // Every row whose number is among the stored ones gets its own line with its seq and
        // number. A number used on two rows and also stored is therefore reported twice here, on
        // top of the page check.
        Set<String> configItemNumberSet = Arrays.stream(configItemNumberArr)
                .map(con -> con.getString("confignumber")).collect(Collectors.toSet());
        // 遍历Map
        numberRowMappingMap.forEach((key, value) -> {
            // 如果configItemNumberSet中包含了value，则是重复值
            if (configItemNumberSet.contains(value)) {
                // 利用format函数格式化字符串，添加到StringBuilder中
                sb.append(String.format(Locale.ROOT, BizModeMsgEnum.DB_CONFIG_ITEM_REPEAT_TIP.get(), key, value)).append("\r\n");
            }
        });
    }


    /**
     * 移除页面缓存中的数据
     */
    private void removePageCacheRecord() {
        // Runs before deleteentry removes the row, so the current row index still points at the
        // row being deleted and its entity number identifies the cache entry to drop.
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        Object bizEntityObj = this.getModel().getValue("bizentity", entryCurrentRowIndex);
        if (!ObjectUtils.isEmpty(bizEntityObj)) {
            String entityNumber = ((DynamicObject) bizEntityObj).getString("number");
            String resultTreeMapStr = this.getPageCache().get("resultTreeMap");
            // With nothing cached there is nothing to remove. Otherwise the map is deserialized,
            // the entry is removed, and the map is serialized back, because the page cache holds
            // strings.
            if(StringUtils.isNotEmpty(resultTreeMapStr)){
                Map<String,List<Map<String,Object>>> resultTreeMap =  (Map<String,List<Map<String,Object>>>) SerializationUtils.deSerializeFromBase64(resultTreeMapStr);
                resultTreeMap.remove(entityNumber);
                this.getPageCache().put("resultTreeMap",SerializationUtils.serializeToBase64(resultTreeMap));
            }

        }
    }

    /**
     * 显示关联实体的树形F7
     *
     * @param bizEntityObj 主实体信息
     */
    private void showRelEntityF7Page(DynamicObject bizEntityObj) {
        // Opens hrcc_addrelentityconff7 as a modal dialog for one entity. It passes that entity's
        // number and the whole cached tree map so the dialog can show earlier picks, and the
        // result returns to closedCallBack under relEntityConfirm.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("hrcc_addrelentityconff7");
        formShowParameter.setCaption(BizModeMsgEnum.REL_ENTITY_TITLE.get());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "relEntityConfirm"));
        formShowParameter.setCustomParam("entitynumber", bizEntityObj.getString("number"));
        formShowParameter.setCustomParam("resultTreeMap",this.getPageCache().get("resultTreeMap"));
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        // The caller passes the tree node under treeId and it becomes the group. Clearing the
        // changed flag afterwards keeps this default alone from marking the form as changed.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object treeId = customParams.get("treeId");
        this.getModel().setValue("group", treeId);
        this.getModel().setDataChanged(false);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (StringUtils.equals("save",operateKey)) {
            // Only a successful save continues. The changed flag is cleared, the parent view runs
            // refresh, and sendFormAction is called for the parent view so the refresh reaches it.
            OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
            if (operationResult == null || !operationResult.isSuccess()) {
                return;
            }
            this.getModel().setDataChanged(false);
            this.getView().getParentView().invokeOperation("refresh");
            this.getView().sendFormAction(this.getView().getParentView());
        }
    }

    /**
     * Handles three dialogs, told apart by action id: the entity chooser from additem, the
     * related-entity tree, and the page-entry parameter editor.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        if (CHOOSE_ENTITY_NUMBER_ACTION_ID.equals(actionId) && evt.getReturnData() != null) {
            ListSelectedRowCollection items = (ListSelectedRowCollection) evt.getReturnData();
            // The chooser returns the selected rows, and their primary keys are entity numbers.
            // createEntryRow turns each of them into a new grid row.
            Object[] entityNumberArr = items.getPrimaryKeyValues();
            if (ObjectUtils.isEmpty(entityNumberArr)) {
                // 没有选择实体信息
                return;
            }
            this.createEntryRow(entityNumberArr);
        } else if (StringUtils.equals(actionId,"relEntityConfirm")) {
            // A Boolean true return means the user gave up linking, so the row and the cache are
            // left unchanged.
            Object returnData = evt.getReturnData();
            // returnData 是true代表放弃关联
            if(returnData instanceof Boolean && (Boolean)returnData){
                return;
            }
            // The result belongs to the current row, which is the row whose entity opened the
            // dialog in showRelEntityF7Page.
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            String entityNumber = ((DynamicObject)this.getModel().getValue("bizentity", entryCurrentRowIndex)).getString("number");
            // Starts from an empty map when nothing is cached yet and from the cached map
            // otherwise, so picks made for other rows are kept.
            Map<String,List<Map<String,Object>>> resultTreeMap = Maps.newHashMap();
            String resultTreeMapStr = this.getPageCache().get("resultTreeMap");
            if(StringUtils.isNotEmpty(resultTreeMapStr)){
                resultTreeMap =  (Map<String,List<Map<String,Object>>>) SerializationUtils.deSerializeFromBase64(resultTreeMapStr);
            }
            List<Map<String,Object>> resultTreeList = (List<Map<String,Object>>) returnData;
            // A non-empty tree list is stored under the row's entity number and turned into the
            // relentity value by the domain service. An empty one removes that entity's entry and
            // clears relentity.
            if(!CollectionUtils.isEmpty(resultTreeList)){
                this.getModel().setValue("relentity", this.configItemDomainService.getWriteBackRelEntity(resultTreeList),entryCurrentRowIndex);
                resultTreeMap.put(entityNumber,resultTreeList);
            }else{
                resultTreeMap.remove(entityNumber);
                this.getModel().setValue("relentity", null,entryCurrentRowIndex);
            }
            // The map is written back after both branches, so the next dialog open, a row delete
            // and the save all see the latest map.
            this.getPageCache().put("resultTreeMap",SerializationUtils.serializeToBase64(resultTreeMap));

        } else if("pageenterparamCloseCallBack".equals(evt.getActionId())){
            // A null return leaves the field alone, the literal isEmpty clears it, and any other
            // value is stored as returned.
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            Object returnData = evt.getReturnData();
            if (returnData == null) {
                return;
            }
            String data = returnData.toString();
            if("isEmpty".equals(data)){
                this.getModel().setValue(PAGE_ENTER_PARAM, null, entryCurrentRowIndex);
            }else{
                this.getModel().setValue(PAGE_ENTER_PARAM, returnData, entryCurrentRowIndex);
            }
        }
    }

    /**
     * 创建实体行
     *
     * @param entityNumberArr 实体标识列表
     */
    private void createEntryRow(Object[] entityNumberArr) {
        // beginInit and endInit bracket the row filling, so the setValue calls in setEntryRowValue
        // do not raise propertyChanged for each field. For the same reason, each filled row is
        // refreshed explicitly with updateView.
        try {
            List<Object> entityNumList = Arrays.asList(entityNumberArr);
            this.getModel().beginInit();
            // 批量创建分录
            int[] rows = this.getModel().batchCreateNewEntryRow("entryentity", entityNumList.size());
            // Rows were created in one batch, one per chosen number, and rows[i] is the grid index
            // for the i-th number.
            Set<String> notExistEntityNumberSet = new HashSet<>(16);
            for (int i = 0; i < entityNumList.size(); i++) {
                String entityNumber = (String) entityNumList.get(i);
                // Numbers whose metadata no longer exists are collected rather than filled, and
                // they are reported together after endInit.
                if (!MetadataUtils.isExist(entityNumber)) {
                    // 实体不存在
                    notExistEntityNumberSet.add(entityNumber);
                    continue;
                }
                int entryCurRowIdx = rows[i];
                this.setEntryRowValue(entityNumber, entryCurRowIdx, true);
            }
            this.getModel().endInit();
            // Names every skipped entity in one message, joined by commas.
            if (CollectionUtils.isNotEmpty(notExistEntityNumberSet)) {
                this.getView().showMessage(String.format(Locale.ROOT, ResManager.loadKDString("添加失败的实体：%1$s",
                        "AddConfigItemsEditPlugin_1", "hdtc-hrcc-formplugin"), Joiner.on(",").join(
                        notExistEntityNumberSet)));
            }
        } catch (Exception e) {
            // Any failure while adding rows is logged with its stack trace, and its message is
            // shown to the user.
            LOG.error("创建配置项实体行异常：" + e.getMessage(), e);
            this.getView().showErrorNotification(e.getMessage());
        }
    }

    /**
     * Fills every derived field of one row from the entity's metadata. The bizentity value is a
     * blank entity-object record whose id and number are both the entity number, which matches the
     * F7 filter that compares id with entity numbers.
     */
    private void setEntryRowValue(String entityNumber, int entryCurRowIdx, boolean isCreateNewEntryRow) {

        DynamicObject bizEntityDyn = this.bosEntityService.generateEmptyDynamicObject();
        // 实体是否支持附件
        boolean isContainerAttachField = CommonPageUtils.containerAttachField(entityNumber, this.getView());
        // 实体是否支持分录部分成功
        boolean isContainerEntryField = CommonPageUtils.containEntryField(entityNumber);
        // 获取关联配置项
        DynamicObjectCollection relF7DynCol = this.configItemDomainService.handleRelConfigItem(entityNumber, this.getModel().getDataEntity(true), 0);
        // 是否历史模型实体
        boolean hisEntity = MetadataUtils.hisEntity(entityNumber);
        bizEntityDyn.set("id", entityNumber);
        bizEntityDyn.set("number", entityNumber);
        this.getModel().setValue("bizentity", bizEntityDyn, entryCurRowIdx);
        // The config number is the entity number with a c_ prefix, so entity abc gives c_abc. The
        // save checks compare these values.
        this.getModel().setValue("confignumber", "c_" + entityNumber, entryCurRowIdx);
        this.getModel().setValue("iscontrolentity", MetadataUtils.checkBaseDataCtrl(entityNumber), entryCurRowIdx);
        this.getModel().setValue("ishismod", hisEntity, entryCurRowIdx);
        this.getModel().setValue("isHisMod", hisEntity, entryCurRowIdx);
        // 历史模型实体默认传输全部历史数据
        this.getModel().setValue("needallhis", hisEntity, entryCurRowIdx);
        // keyfields defaults to number when the main entity type contains a number field, and to
        // id otherwise.
        this.getModel().setValue("keyfields", ConfItemUtils.entityContainsNumber(MetadataUtils.getMainEntityType(entityNumber)) ? "number" : "id",
                entryCurRowIdx);
        // relconfigitem takes the collection that handleRelConfigItem built above from the entity
        // number and the current data entity.
        this.getModel().setValue("relconfigitem", relF7DynCol, entryCurRowIdx);
        this.getModel().setValue("supportattach", isContainerAttachField, entryCurRowIdx);
        this.getModel().setValue("supportattachflag", isContainerAttachField, entryCurRowIdx);
        this.getModel().setValue("entrypartsuccessflag", isContainerEntryField, entryCurRowIdx);
        // entrypartsuccess always starts as false. The flag field beside it records whether the
        // entity contains entry fields.
        this.getModel().setValue("entrypartsuccess", Boolean.FALSE, entryCurRowIdx);
        // 新增分录行时刷新该行显示
        if(isCreateNewEntryRow){
            // createEntryRow passes true because it fills rows inside beginInit. propertyChanged
            // passes false.
            this.getView().updateView("entryentity",entryCurRowIdx);
        }
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        //获取目标字段名
        String sourceName = Optional.ofNullable(beforeF7SelectEvent)
                .map(BeforeF7SelectEvent::getProperty)
                .map(IMetadata::getName)
                .orElse(null);
        // For bizentity, the list is limited to model types in BASEDATA_TYPE_LIST with a table
        // name that is neither empty nor a single space. Entities already in use are hidden: those
        // from getConfigItemNumber plus those already chosen on rows of this page.
        ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        if (StringUtils.equals(sourceName, "bizentity")) {
            List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
            listShowParameter.setCaption(BizModeMsgEnum.ENTITY_OBJECT_LIST.get());
            qFilters.add(new QFilter("modeltype", "in", ConfigItemConstants.BASEDATA_TYPE_LIST));
            qFilters.add(new QFilter("tablename", "!=", "").and(new QFilter("tablename", "!=", " ")));
            Set<String> configItemNumberSet = configItemDomainService.getConfigItemNumber();
            DynamicObjectCollection treeEntry = this.getModel().getEntryEntity("entryentity");
            // 获取录入界面上的数据
            Set<String> entityNameSet = treeEntry.stream()
                    .map(row -> row.getDynamicObject("bizentity"))
                    .filter(Objects::nonNull)
                    .map(row -> row.getString("number"))
                    .collect(Collectors.toSet());
            // The set returned by the domain service is extended in place with the page's entity
            // numbers and then used in the not-in filter.
            configItemNumberSet.addAll(entityNameSet);
            // 过滤已存在的
            qFilters.add(new QFilter("id", "not in", configItemNumberSet));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        // Reacts only to bizentity, and only while the BIZ_ENTITY_CHG flag is absent from the
        // custom parameters.
        if (StringUtils.equals(propertyName, "bizentity") && StringUtils.isEmpty((String) this.getView().getFormShowParameter().getCustomParam(BIZ_ENTITY_CHG))) {
            Object bizEntityObj = this.getModel().getValue("bizentity", entryCurrentRowIndex);
            // Clearing the entity also clears the row's derived fields.
            if (ObjectUtils.isEmpty(bizEntityObj)) {
                // 清除当前行的数据
                this.clearFieldValue(entryCurrentRowIndex);
                return;
            }
            String entityNumber = ((DynamicObject) bizEntityObj).getString("number");
            // Timeline-model entities are rejected. The error is shown, the flag is set so the
            // change event of restoring the old value from the change set is ignored, and then
            // cleared.
            if(TimelineServiceHelper.isInheritTpl(entityNumber)){
                this.getView().showErrorNotification(String.format(Locale.ROOT,
                        ResManager.loadKDString("%1$s为时间轴模型不能作为主实体传输，请修改",
                                "AddConfigItemsEditPlugin_0", "hdtc-hrcc-formplugin"),
                        entityNumber));
                this.getView().getFormShowParameter().setCustomParam(BIZ_ENTITY_CHG,BIZ_ENTITY_CHG);
                this.getModel().setValue("bizentity", e.getChangeSet()[0].getOldValue());
                this.getView().getFormShowParameter().setCustomParam(BIZ_ENTITY_CHG, null);
                return;
            }
            // A valid entity refills the current row's derived fields. The row is not refreshed
            // explicitly, because this call passes false.
            this.setEntryRowValue(entityNumber, entryCurrentRowIndex, false);
        }

    }

    /**
     * 清除当前行的数据
     *
     * @param entryCurrentRowIndex 当前索引
     */
    private void clearFieldValue(int entryCurrentRowIndex) {
        // Resets every field that setEntryRowValue fills, plus the page-entry parameter, relentity
        // and microservice, so a row without an entity carries no leftover settings.
        this.getModel().setValue("supportattachflag", Boolean.FALSE, entryCurrentRowIndex);
        this.getModel().setValue("entrypartsuccessflag", Boolean.FALSE, entryCurrentRowIndex);
        this.getModel().setValue("entrypartsuccess", Boolean.FALSE, entryCurrentRowIndex);
        this.getModel().setValue("needallhis", Boolean.FALSE, entryCurrentRowIndex);
        this.getModel().setValue("isHisMod", Boolean.FALSE, entryCurrentRowIndex);
        this.getModel().setValue("ishismod", Boolean.FALSE, entryCurrentRowIndex);
        this.getModel().setValue("supportattach", Boolean.FALSE, entryCurrentRowIndex);
        this.getModel().setValue("keyfields", null, entryCurrentRowIndex);
        this.getModel().setValue(PAGE_ENTER_PARAM, null, entryCurrentRowIndex);
        this.getModel().setValue("confignumber", null, entryCurrentRowIndex);
        this.getModel().setValue("relconfigitem", null, entryCurrentRowIndex);
        this.getModel().setValue("relentity", null, entryCurrentRowIndex);
        // 微服务
        this.getModel().setValue("microservice", null, entryCurrentRowIndex);
        this.getModel().setValue("microservice", null, entryCurrentRowIndex);

    }

    @Override
    public void cellClick(CellClickEvent evt) {
        String fieldKey = evt.getFieldKey();
        int row = evt.getRow();
        // Clicking a keyfields cell reloads the combo items with the fields of that row's entity,
        // so the choices match the row clicked. A row with no entity keeps whatever items were
        // loaded last.
        if(StringUtils.equals(fieldKey,"keyfields")){
            Object bizEntity =   this.getModel().getValue("bizentity", row);
            if (!ObjectUtils.isEmpty(bizEntity)) {
                String entityNumber = ((DynamicObject) bizEntity).getString("number");
                ComboEdit keyFieldEdit = this.getControl("keyfields");
                // 查询实体字段列表
                keyFieldEdit.setComboItems(CommonPageUtils.initComboFieldVal(entityNumber));
            }
        }
   }

    /**
     * Double clicks are not handled. The method exists because CellClickListener declares it.
     */
    @Override
    public void cellDoubleClick(CellClickEvent evt) {

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String controlKey = control.getKey();
        // Opens hrcc_pageenterparam with the current field value as enterParams. The result comes
        // back to closedCallBack under pageenterparamCloseCallBack.
        if (PAGE_ENTER_PARAM.equals(controlKey)) {
            FormShowParameter parameter = ShowParameterUtil.simpleFormShowParameter("hrcc_pageenterparam", null);
            parameter.setCustomParam("enterParams", this.getModel().getValue(PAGE_ENTER_PARAM));
            parameter.setCloseCallBack(new CloseCallBack(this, "pageenterparamCloseCallBack"));
            this.getView().showForm(parameter);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Builds an exclusion filter for the entity chooser from three sources: enabled config
        // items whose entity metadata exists, entities already on this page's rows, and forms
        // whose inheritpath matches the pattern below.
        if (StringUtils.equals(itemKey, "additem")) {
            // 点击新增按钮
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection confItemDynCol = dataEntity.getDynamicObjectCollection("entryentity");
            // 查询已启用的配置项
            List<DynamicObject> enableConfItemDynList = configItemEntityService.queryOriginalList(
                    "id,number", new QFilter[]{new QFilter("enable", "=", "1")});
            QFilter filter = null;
            // Exclusions are built only when at least one enabled item exists. Otherwise filter
            // stays null and the chooser opens without a filter.
            if (CollectionUtils.isNotEmpty(enableConfItemDynList)) {
                Set<String> entityNumberSet = enableConfItemDynList.stream()
                        .filter(dyn -> MetadataUtils.isExist(dyn.getString("number")))
                        .map(dyn -> dyn.getString("number"))
                        .collect(Collectors.toSet());
                // 查询当前基准版所有的时间轴模型数据
                Map<Object, DynamicObject> inheritTpDynMap = bosFormService.getMapFromCache("id,number",
                        new QFilter[]{new QFilter("inheritpath", "like", "%4P3X7D6IF4T1%")});
                // Collects the numbers of the matched forms. An empty cache result leaves this set
                // empty.
                Set<String> inheritTpNumberSet = new HashSet<>(16);
                if (!ObjectUtils.isEmpty(inheritTpDynMap)) {
                    for (Map.Entry<Object, DynamicObject> entry : inheritTpDynMap.entrySet()) {
                        DynamicObject inheritTpDyn = entry.getValue();
                        inheritTpNumberSet.add(inheritTpDyn.getString("number"));
                    }
                }
                if(CollectionUtils.isNotEmpty(confItemDynCol)){
                    for (DynamicObject confDyn : confItemDynCol) {
                        entityNumberSet.add(confDyn.getString("bizentity.number"));
                    }
                    // Rows with no entity chosen give null, which the not-in filter must not hold.
                    entityNumberSet.remove(null);
                }
                LOG.info("inheritTpNumberSet={}", inheritTpNumberSet);
                // 时间轴  过滤掉
                entityNumberSet.addAll(inheritTpNumberSet);

                // The not-in filter is created only when the set has content.
                if(CollectionUtils.isNotEmpty(entityNumberSet)){
                    filter = new QFilter("number", "not in", entityNumberSet);
                }
            }
            // The chosen entities return to closedCallBack under CHOOSE_ENTITY_NUMBER_ACTION_ID,
            // where createEntryRow adds them.
            CommonPageUtils.openEntityObject(this,this.getView(),CHOOSE_ENTITY_NUMBER_ACTION_ID,filter);
        }
    }
}
