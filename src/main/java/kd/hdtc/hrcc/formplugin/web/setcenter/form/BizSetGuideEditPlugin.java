/*
 * Shows the set guide page read-only by switching the view to VIEW status after data binding.
 */
package kd.hdtc.hrcc.formplugin.web.setcenter.form;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.hdtc.hrdbs.formplugin.web.HDTCDataBaseEdit;

/**
 *
 * 功能描述: 设置向导页面，以查看状态展示
 *
 */
public final class BizSetGuideEditPlugin extends HDTCDataBaseEdit {
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        getView().setStatus(OperationStatus.VIEW);
    }
}
