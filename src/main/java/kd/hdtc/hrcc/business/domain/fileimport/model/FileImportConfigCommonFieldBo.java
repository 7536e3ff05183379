/*
 * Detail of one column choice of an import config (show column number, name and entity).
 */
package kd.hdtc.hrcc.business.domain.fileimport.model;

import java.io.Serializable;

/**
 * 导入配置字段信息
 */
public class FileImportConfigCommonFieldBo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The three show-column strings describe one column choice; none is validated or defaulted, so
     * each is null until set.
     */
    private String showColNumber;

    private String showColName;

    /**
     * Kept apart from showColNumber, so the same column code can appear under different entities.
     */
    private String showColEntity;

    public String getShowColNumber() {
        return showColNumber;
    }

    public void setShowColNumber(String showColNumber) {
        this.showColNumber = showColNumber;
    }

    public String getShowColName() {
        return showColName;
    }

    public void setShowColName(String showColName) {
        this.showColName = showColName;
    }

    public String getShowColEntity() {
        return showColEntity;
    }

    public void setShowColEntity(String showColEntity) {
        this.showColEntity = showColEntity;
    }
}
