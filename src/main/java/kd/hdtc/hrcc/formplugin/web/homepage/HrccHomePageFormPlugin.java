/*
 * After data binding, opens the "hrcc_confquickopen" form inside the "confquickopen" container of
 * this home page and passes "isAppHome" as true.
 */
package kd.hdtc.hrcc.formplugin.web.homepage;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.hdtc.hrdbs.formplugin.web.HDTCDataBaseEdit;

/**
 * 首页form插件
 */
public class HrccHomePageFormPlugin extends HDTCDataBaseEdit {
    private final static String PANEL_CONFQUICKOPEN = "confquickopen";

    private final static String PAGE_CONFQUICKOPEN = "hrcc_confquickopen";
    private final static String PARAM_ISAPPHOME = "isAppHome";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.showCardPage(PANEL_CONFQUICKOPEN, PAGE_CONFQUICKOPEN);
    }

    private void showCardPage(String targetKey, String formId) {
        // The form is shown InContainer with the panel key as its target, so it renders inside
        // this page rather than in a new tab.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(targetKey);
        showParameter.setFormId(formId);
        showParameter.setCustomParam(PARAM_ISAPPHOME, true);
        getView().showForm(showParameter);
    }
}
