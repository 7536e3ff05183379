/*
 * Common settings of the file import.
 */
package kd.hdtc.hrcc.business.common.service;

/**
 * 附件导入公共服务
 */
public class FileImportCommonService {

    /**
     * 压缩包名称与附件名称之间的分隔符
     */
    private static final String FILE_IMPORT_FILE_COMMA = "#";

    /**
     * Created eagerly when the class loads; getInstance returns this same object every time.
     */
    private static final FileImportCommonService INSTANCE = new FileImportCommonService();

    private FileImportCommonService() {
    }

    public static FileImportCommonService getInstance() {
        return INSTANCE;
    }

    /**
     * Gives the "#" that the field comment names as the separator between a compressed package's
     * name and an attachment's name.
     */
    public String getFileImportFileComma() {
        return FILE_IMPORT_FILE_COMMA;
    }
}
