/*
 * Backs the edit form of a configuration template whose "entryentity" grid lists configuration
 * items. The "newentry" operation is replaced by a modal multi-select list of "hrcc_setitem"
 * records. That list shows only enabled items not already in the grid. When the list closes, the
 * picked primary keys are added to the grid as new rows in a single batch.
 */
package kd.hdtc.hrcc.formplugin.web.setcenter.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hdtc.hrdbs.formplugin.web.HDTCDataBaseEdit;

/**
 * description:配置模板单据页面
 *
 */
public final class SetProjectEditPlugin extends HDTCDataBaseEdit {

    /**
     * 选择配置项弹框控件【openSetItemF7CallBack】返回事件码
     */
    private static final String OPEN_SET_ITEM_F7_CALLBACK ="openSetItemF7CallBack";

    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        final FormOperate source = (FormOperate) args.getSource();
        final String operateKey = source.getOperateKey();
        if(operateKey.equals("newentry")){
            this.openSetItemF7();
            // The default blank-row insert is cancelled, so grid rows are only ever created from
            // the picker.
            args.setCancel(true);
        }
    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        final String actionId = closedCallBackEvent.getActionId();
        if(OPEN_SET_ITEM_F7_CALLBACK.equals(actionId)){
            // A cancelled picker gives no rows, and buildSetItemEntryEntity then returns early.
            final ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            this.buildSetItemEntryEntity(selectedRows);
        }
    }

    //根据选择的配置项信息，设置到配置项分录中
    private void buildSetItemEntryEntity(final ListSelectedRowCollection selectedRows) {
        if(CollectionUtils.isEmpty(selectedRows)){
            return;
        }
        final TableValueSetter valueSetter = new TableValueSetter();
        // The index is the row position within the batch: three picks fill rows 0, 1 and 2, each
        // with one item key.
        int index = 0;
        for (final ListSelectedRow row : selectedRows) {
            valueSetter.set("setitem", row.getPrimaryKeyValue(), index);
            index+=1;
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // The batch is created inside beginInit/endInit, so the rows are added as initialization
        // and not as field-by-field edits.
        model.beginInit();
        model.batchCreateNewEntryRow("entryentity", valueSetter);
        model.endInit();
        // Refreshes the grid so the new rows are shown.
        this.getView().updateView("entryentity");
    }

	private void openSetItemF7() {
        final ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setFormId("bos_templatetreelistf7");
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        listShowParameter.setBillFormId("hrcc_setitem");
        listShowParameter.setMultiSelect(true);
        listShowParameter.setCloseCallBack(new CloseCallBack(this,OPEN_SET_ITEM_F7_CALLBACK));
        listShowParameter.setLookUp(true);
        //根据配置项分录选择的配置项过滤
        final List<Long> setItemIds = this.getSelectedSetItemIds();
        // Excluding the ids already in the grid stops duplicates, and the enable filter hides
        // disabled items.
        listShowParameter.getListFilterParameter().getQFilters().add(
                new QFilter("id", "not in", setItemIds).and(new QFilter("enable", "=", true)));
        StyleCss style=new StyleCss();
        // Fixed dialog size of 1000 by 600.
        style.setWidth("1000");
        style.setHeight("600");
        listShowParameter.getOpenStyle().setInlineStyleCss(style);
        this.getView().showForm(listShowParameter);
    }
    //获取已选配置项信息(配置项分录中已经选择的配置项ID，不再可选。)
    private List<Long> getSelectedSetItemIds() {
        final List<Long> ids = new ArrayList<>();
        final DynamicObjectCollection setItemCollection = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("entryentity");
        for(final DynamicObject setItemRow:setItemCollection){
            final DynamicObject setItem = setItemRow.getDynamicObject("setitem");
            // Rows whose item is empty are skipped, so only real ids reach the filter.
            if(setItem != null){
                ids.add(setItem.getLong("id"));
            }
        }
        return ids;
    }
}
