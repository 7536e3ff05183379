/*
 * Builds the show parameters that open a form or a list in a new main tab. The page id is the
 * parent's page id plus the form id plus a key, so the same key reuses the same tab.
 */
package kd.hdtc.hrcc.formplugin.web.utils;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;

/**
 * 页面参数工具
 */
public class PageParameterUtils {

    /**
     * 在新主页签打开表单：传了主键时查看该数据，否则新增
     *
     * @param parent 父页面
     * @param key    页面标识后缀
     * @param formId 表单标识
     * @param pk     主键（可选）
     * @return BaseShowParameter
     */
    public static BaseShowParameter getShowMainNewParameter(IFormView parent, Object key, String formId, Object... pk) {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setPageId(buildPageId(parent, key, formId));
        if (pk != null && pk.length > 0 && pk[0] != null) {
            Object pkId = pk[0];
            // 列表控件传回的主键是字符串
            if (pkId instanceof String && ((String) pkId).matches("-?\\d+")) {
                pkId = Long.valueOf((String) pkId);
            }
            parameter.setPkId(pkId);
            parameter.setStatus(OperationStatus.VIEW);
        } else {
            parameter.setStatus(OperationStatus.ADDNEW);
        }
        return parameter;
    }

    /**
     * 在新主页签打开列表
     *
     * @param parent     父页面
     * @param key        页面标识后缀
     * @param billFormId 列表的实体标识
     * @return ListShowParameter
     */
    public static ListShowParameter getShowNewListParameter(IFormView parent, Object key, String billFormId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(billFormId);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setPageId(buildPageId(parent, key, billFormId));
        return parameter;
    }

    private static String buildPageId(IFormView parent, Object key, String formId) {
        return parent.getPageId() + formId + (key == null ? "" : key);
    }
}
