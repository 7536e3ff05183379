/*
 * One file uploaded in the import wizard (zip package or mapping excel).
 */
package kd.hdtc.hrcc.business.domain.fileimport.model;

import java.io.Serializable;

/**
 * 导入附件信息
 */
public class FileImportAttachmentInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Name as shown in the wizard; the two-argument constructor fills only this and url.
     */
    private String fileName;

    private String url;

    /**
     * 文件类型：zip 或 excel
     */
    private String fileType;

    /**
     * Plain string, not checked or generated here; it stays null unless set.
     */
    private String fileUid;

    /**
     * The no-argument form leaves every field null. FileImportStartOpHandler reads these objects
     * back from the wizard's JSON with JSONArray.parseArray.
     */
    public FileImportAttachmentInfo() {
    }

    /**
     * Leaves fileType and fileUid null until their setters are called.
     */
    public FileImportAttachmentInfo(String fileName, String url) {
        this.fileName = fileName;
        this.url = url;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getFileUid() {
        return fileUid;
    }

    public void setFileUid(String fileUid) {
        this.fileUid = fileUid;
    }
}
