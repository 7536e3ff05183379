/*
 * Builds plain show parameters for small dialogs.
 */
package kd.hdtc.hrcc.common.util;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

/**
 * 页面打开参数工具
 */
public class ShowParameterUtil {

    /**
     * 打开动态表单，未指定打开方式时以模态窗口打开
     *
     * @param formId   表单标识
     * @param showType 打开方式，可为 null
     * @return FormShowParameter
     */
    public static FormShowParameter simpleFormShowParameter(String formId, ShowType showType) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(showType == null ? ShowType.Modal : showType);
        return parameter;
    }
}
