/*
 * An import config as the upload wizard and the template download need it.
 */
package kd.hdtc.hrcc.business.domain.fileimport.model;

import java.io.Serializable;
import java.util.LinkedHashSet;

/**
 * 导入配置
 */
public class FileImportConfigBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String configName;

    private String configNumber;

    /**
     * 导入提示，多行以换行分隔
     */
    private String prompt = "";

    /**
     * 模板字段，按列顺序
     */
    private LinkedHashSet<FileImportFieldBo> keyFieldSet = new LinkedHashSet<>(16);

    public String getConfigName() {
        return configName;
    }

    public void setConfigName(String configName) {
        this.configName = configName;
    }

    public String getConfigNumber() {
        return configNumber;
    }

    public void setConfigNumber(String configNumber) {
        this.configNumber = configNumber;
    }

    public String getPrompt() {
        return prompt;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    public LinkedHashSet<FileImportFieldBo> getKeyFieldSet() {
        return keyFieldSet;
    }

    /**
     * Replaces the whole set, so the order and duplicate handling then depend on the set passed
     * in.
     */
    public void setKeyFieldSet(LinkedHashSet<FileImportFieldBo> keyFieldSet) {
        this.keyFieldSet = keyFieldSet;
    }
}
