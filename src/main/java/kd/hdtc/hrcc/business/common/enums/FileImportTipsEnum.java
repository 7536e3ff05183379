/*
 * Localised tips of the file-import task pages.
 */
package kd.hdtc.hrcc.business.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 附件导入提示
 */
public enum FileImportTipsEnum {

    /**
     * Each constant supplies its own text through getInfo. This one reports that there are no
     * failed rows to export, read from hdtc-hrcc-common under key FileImportTipsEnum_0.
     */
    EXCEL_NO_FAIL_DATA_ERROR {
        @Override
        public String getInfo() {
            return ResManager.loadKDString("没有可导出的失败数据。", "FileImportTipsEnum_0", "hdtc-hrcc-common", new Object[0]);
        }
    };

    public abstract String getInfo();
}
