/*
 * Defaults of one file column of an import config, taken from a picture or attachment field
 * or from an attachment panel.
 */
package kd.hdtc.hrcc.business.domain.fileimport.model;

import java.io.Serializable;

/**
 * 导入配置附件场景
 */
public class FileImportSubSceneBo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * num and size are plain ints that default to 0 until set. Nothing here checks their range or
     * units.
     */
    private int num;

    private int size;

    /**
     * Null until set; it is kept as one string, not split or parsed here.
     */
    private String format;

    /**
     * Both flags default to false, so a scene built without setters has neither switched on.
     */
    private boolean supportSame;

    private boolean singleUpdate;

    /**
     * Free string, null by default, never read within this class.
     */
    private String specialIde;

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public boolean isSupportSame() {
        return supportSame;
    }

    public void setSupportSame(boolean supportSame) {
        this.supportSame = supportSame;
    }

    public boolean isSingleUpdate() {
        return singleUpdate;
    }

    public void setSingleUpdate(boolean singleUpdate) {
        this.singleUpdate = singleUpdate;
    }

    public String getSpecialIde() {
        return specialIde;
    }

    public void setSpecialIde(String specialIde) {
        this.specialIde = specialIde;
    }
}
