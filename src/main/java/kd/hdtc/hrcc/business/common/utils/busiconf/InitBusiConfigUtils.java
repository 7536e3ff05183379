/*
 * Opens the business page of a set item inside a container of the scene page: the entity's list
 * by default, or the page that the set item's EntityOpenParam describes (open type "list" or
 * "bill", form ids, preset filters and a filter-grid condition).
 */
package kd.hdtc.hrcc.business.common.utils.busiconf;

import java.util.UUID;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.common.model.EntityOpenParam;
import kd.hdtc.hrcc.common.model.SetItemFilterParam;
import kd.hdtc.hrdbs.common.util.StringUtils;

/**
 * 业务配置页面打开工具
 */
public class InitBusiConfigUtils {

    /**
     * 打开方式：单据
     */
    private static final String OPEN_TYPE_BILL = "bill";

    /**
     * 在容器中打开实体的业务页面
     *
     * @param entityOpenParam 打开参数，为 null 时打开实体列表
     * @param entityNumber    实体编码
     * @param targetKey       容器标识
     * @return FormShowParameter（已设置 pageId）
     */
    public static FormShowParameter showBusiView(EntityOpenParam entityOpenParam, String entityNumber, String targetKey) {
        // A bill opens only when a parameter exists and its open type is exactly "bill". A null
        // parameter or any other open type gives a list.
        FormShowParameter parameter;
        if (entityOpenParam != null && OPEN_TYPE_BILL.equals(entityOpenParam.getOpenType())) {
            BillShowParameter billShowParameter = new BillShowParameter();
            // The form id is the first non-empty of showBillFormId, billFormId and the entity
            // number. For example, an empty showBillFormId and a billFormId of "x" give "x".
            billShowParameter.setFormId(firstNotEmpty(entityOpenParam.getShowBillFormId(), entityOpenParam.getBillFormId(), entityNumber));
            parameter = billShowParameter;
        } else {
            parameter = buildListShowParameter(entityOpenParam, entityNumber);
        }
        // Both branches open inside the container named by targetKey.
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(targetKey);
        // The page id is targetKey, then the entity number, then a random UUID with its dashes
        // removed. Opening the same entity twice in one container therefore gives two different
        // page ids.
        parameter.setPageId(targetKey + entityNumber + UUID.randomUUID().toString().replace("-", ""));
        return parameter;
    }

    private static ListShowParameter buildListShowParameter(EntityOpenParam entityOpenParam, String entityNumber) {
        ListShowParameter listShowParameter = new ListShowParameter();
        // With no parameter, the result is a plain bos_list over the entity, with no filters.
        if (entityOpenParam == null) {
            listShowParameter.setFormId("bos_list");
            listShowParameter.setBillFormId(entityNumber);
            return listShowParameter;
        }
        listShowParameter.setFormId(firstNotEmpty(entityOpenParam.getFormId(), "bos_list"));
        // This id also selects the entity metadata that the filter-grid condition is built against
        // below.
        String billFormId = firstNotEmpty(entityOpenParam.getShowBillFormId(), entityOpenParam.getBillFormId(), entityNumber);
        listShowParameter.setBillFormId(billFormId);
        // 预置过滤：字段 = 值
        if (entityOpenParam.getFilterParamList() != null) {
            for (SetItemFilterParam filterParam : entityOpenParam.getFilterParamList()) {
                // A preset row without a field name is skipped, so it adds no filter.
                if (StringUtils.isEmpty(filterParam.getFilterField())) {
                    continue;
                }
                // Each preset becomes an equality QFilter, with its value converted according to
                // the row's field type.
                listShowParameter.getListFilterParameter().getQFilters().add(new QFilter(filterParam.getFilterField(), "=",
                        convertValue(filterParam.getFilterFieldType(), filterParam.getFilterValue())));
            }
        }
        // 过滤面板配置的条件
        if (StringUtils.isNotEmpty(entityOpenParam.getFilterConfigJsonStr())) {
            // The stored JSON is turned into a FilterCondition, and its QFilters are built against
            // billFormId's entity type. They are appended after the preset filters.
            FilterCondition filterCondition = SerializationUtils.fromJsonString(entityOpenParam.getFilterConfigJsonStr(), FilterCondition.class);
            FilterBuilder filterBuilder = new FilterBuilder(EntityMetadataCache.getDataEntityType(billFormId), filterCondition, true);
            filterBuilder.buildFilter(false);
            listShowParameter.getListFilterParameter().getQFilters().addAll(filterBuilder.getQFilters());
        }
        return listShowParameter;
    }

    /**
     * 过滤值按字段类型转换：long、integer、boolean，其余为文本
     */
    private static Object convertValue(String fieldType, String value) {
        // A null value stays null, so the equality filter is built with a null value.
        if (value == null) {
            return null;
        }
        if ("long".equals(fieldType)) {
            // Values are trimmed before parsing, so " 12 " becomes 12L. Non-numeric text throws
            // NumberFormatException, which stops the page from opening. Boolean.valueOf gives true
            // only for "true", in any case, and false for anything else.
            return Long.valueOf(value.trim());
        } else if ("integer".equals(fieldType)) {
            return Integer.valueOf(value.trim());
        } else if ("boolean".equals(fieldType)) {
            return Boolean.valueOf(value.trim());
        }
        return value;
    }

    /**
     * Returns the first value that StringUtils.isNotEmpty accepts, or null if none does. For
     * example, ("", null, "demo") gives "demo".
     */
    private static String firstNotEmpty(String... values) {
        for (String value : values) {
            if (StringUtils.isNotEmpty(value)) {
                return value;
            }
        }
        return null;
    }
}
