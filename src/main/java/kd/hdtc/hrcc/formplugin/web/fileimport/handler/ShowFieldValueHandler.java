/*
 * Renders up to eight extension columns of the "successentryentity" grid from the header's
 * "showfield" JSON, then fills their cells from each row's "showvalue" JSON. renderData first
 * walks the configured fields in order. Each resolvable field gets a header on column fieldN, and
 * its full field number is recorded against that column key. A second pass writes each row's
 * values into the column mapped to the value's full field number. When no display configuration
 * exists, hideAllPrefixFields sets "shownum" to 0 and hides the extension columns instead.
 */
package kd.hdtc.hrcc.formplugin.web.fileimport.handler;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.FieldEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportFieldBo;
import kd.hdtc.hrcc.business.domain.fileimport.utils.EntityFieldDealUtils;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.platform.DynamicObjectUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;

/**
 * @description: 扩展展示字段
 * 动态列渲染器
 */
public class ShowFieldValueHandler {

    private static final Log LOGGER = LogFactory.getLog(ShowFieldValueHandler.class);

    /**
     * 视图指针
     */
    private IFormView formView;

    public ShowFieldValueHandler(IFormView view) {
        this.formView = view;
    }

    /**
     * 渲染数据
     * 列的header渲染通过字段展示配置里配置的字段依次渲染到每一列上
     * 列值得渲染通过showvalue里的json数据依次渲染到每一个单元格上
     */
    public void renderData() {
        DynamicObject dynamicObject = this.formView.getModel().getDataEntity();
        if (dynamicObject == null) {
            return;
        }
        // "showfield" holds a JSON array of FileImportFieldBo entries; blank means nothing is
        // configured, so the columns are hidden and no cell is written.
        String showField = DynamicObjectUtils.getBigText(dynamicObject, "showfield");
        if (StringUtils.isEmpty(showField)) {
            // 添加字段展示范围为空时所有前缀标识为field的列都隐藏
            this.hideAllPrefixFields();
            return;
        }
        try {
            // 解析字段展示配置
            List<FileImportFieldBo> info = JSONObject.parseArray(showField, FileImportFieldBo.class);
            EntryGrid grid = this.formView.getControl("successentryentity");

            if (grid == null) {
                return;
            }

            // Header and cell writes both happen between beginInit and endInit on the same model.
            this.formView.getModel().beginInit();
            // Keys are full field numbers and values are column keys; only fields that received a
            // header are entered, and the row pass relies on this map to place values.
            Map<String, String> longNumberMap = new HashMap<>(info.size());
            // 这里会按照配置的顺序去渲染字段
            if (grid != null) {
                int showNum = 0;
                // 最多显示八列
                for (int index = 0; index < info.size() && index < 8; index++) {
                    FileImportFieldBo fileImportFieldBo = info.get(index);

                    String fieldPropDisplayName = EntityFieldDealUtils.getFieldPropDisplayName(
                            MetadataUtils.getMainEntityType(fileImportFieldBo.getEntityNumber()),
                            fileImportFieldBo.getFiledNumber(), null);
                    // The loop stops at the first field whose display name cannot be resolved. If
                    // the third field fails, only field1 and field2 are headed, showNum is 2, and
                    // every later field is left unmapped.
                    if (StringUtils.isEmpty(fieldPropDisplayName)) {
                        break;
                    }

                    // Column keys are 1-based, so index 0 maps to field1 and index 7 maps to
                    // field8.
                    String columnKey = "field" + (index + 1);
                    grid.setColumnProperty(columnKey, "header", fieldPropDisplayName);
                    // 记录字段完整标识与列标识的对应关系
                    longNumberMap.put(fileImportFieldBo.getFullFiledNumber(), columnKey);
                    showNum++;
                }
                // The loop bound already keeps showNum at 8 or below, so this records the number
                // of headed columns.
                this.formView.getModel()
                        .setValue("shownum", showNum > 8 ? 8 : showNum);
            }
            //展示字段列表数据
            DynamicObjectCollection successCollection = dynamicObject.getDynamicObjectCollection("successentryentity");
            if (CollectionUtils.isNotEmpty(successCollection)) {
                for (int index = 0; index < successCollection.size(); index++) {

                    DynamicObject successData = successCollection.get(index);
                    // 取当前行的展示字段数据
                    String showValue = DynamicObjectUtils.getBigText(successData, "showvalue");
                    if (StringUtils.isEmpty(showValue)) {
                        continue;
                    }
                    List<FileImportFieldBo> fileImportFieldBoList = JSONObject.parseArray(showValue, FileImportFieldBo.class);
                    // The lambda needs an effectively final copy of the loop counter; it is used
                    // as the row index so each value lands in the row it came from.
                    int finalIndex = index;
                    //这里通过字段的唯一标识找到对应的列，找不到则跳过该字段
                    fileImportFieldBoList.stream().forEach(e -> {
                        // A value whose full field number has no mapped column is skipped, for
                        // example a ninth field or one after the loop stopped.
                        String showFieldName = longNumberMap.get(e.getFullFiledNumber());
                        if (StringUtils.isEmpty(showFieldName)) {
                            return;
                        }
                        this.formView.getModel().setValue(showFieldName, e.getValue(), finalIndex);
                    });

                }
            }
        } catch (Exception e) {
            LOGGER.error("ShowFieldValueHandler error", e);
            LOGGER.error(e.getMessage());
        } finally {
            this.formView.getModel().endInit();
        }
    }

    /**
     * 隐藏所有的扩展列
     */
    private void hideAllPrefixFields() {
        // Zero matches the state where every extension column is hidden.
        this.formView.getModel().setValue("shownum", 0);
        EntryGrid grid = this.formView.getControl("successentryentity");

        for (FieldEdit fieldEdit : grid.getFieldEdits()) {
            String fieldEditKey = fieldEdit.getKey();
            // The key test is contains, not startsWith, so any grid field whose key includes
            // "field" anywhere is hidden.
            if (fieldEditKey.contains("field")) {
                fieldEdit.setVisible(fieldEditKey, Boolean.FALSE);
            }
        }
    }
}
