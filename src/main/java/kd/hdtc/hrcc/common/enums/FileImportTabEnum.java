/*
 * Steps of the upload wizard (hrcc_fileimporttaskop): the index kept in the page cache and the
 * key of the tab page of tabap.
 */
package kd.hdtc.hrcc.common.enums;

/**
 * 导入向导步骤
 */
public enum FileImportTabEnum {

    FIRST_STEP("0", "firststep"),
    SECOND_STEP("1", "secondstep");

    private final String idx;

    private final String tabControlKey;

    FileImportTabEnum(String idx, String tabControlKey) {
        this.idx = idx;
        this.tabControlKey = tabControlKey;
    }

    public String getTabControlKey() {
        return tabControlKey;
    }

    /**
     * 根据步骤序号获取页签标识，未知序号返回空串
     */
    public static String getTabContrKeyByIdx(String idx) {
        for (FileImportTabEnum value : values()) {
            if (value.idx.equals(idx)) {
                return value.tabControlKey;
            }
        }
        return "";
    }
}
