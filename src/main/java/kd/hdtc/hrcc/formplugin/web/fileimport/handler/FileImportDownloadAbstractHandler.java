/*
 * Shared Apache POI helpers for handlers that build an Excel workbook and send it to the user.
 * They give bold, centered, bordered header cells and red, wrapped failure cells.
 * genExcelAndDownload writes the workbook to a local file and saves it as a temporary file URL. It
 * registers a download-permission entry for that URL in the distributed cache and then triggers
 * the browser download.
 */
package kd.hdtc.hrcc.formplugin.web.fileimport.handler;

import com.google.common.collect.Maps;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.control.UrlUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hdtc.hrdbs.common.util.FileUtils;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;

public abstract class FileImportDownloadAbstractHandler {
    private static final Log Logger = LogFactory.getLog(FileImportDownloadAbstractHandler.class);


    /**
     * The pair's left value is the zero-based column index and its right value the cell text; the
     * row must already exist.
     */
    protected Cell createCell(Workbook workbook, Row row, Pair<Integer, String> showMsg) {
        Cell cellMsg = row.createCell(showMsg.getLeft());
        cellMsg.setCellValue(showMsg.getRight());
        CellStyle cellStyle = getCellStyle(workbook);
        cellMsg.setCellStyle(cellStyle);
        return cellMsg;
    }

    protected CellStyle getCellStyle(Workbook workbook) {
        // Each call creates a new style and a new font in the workbook, so callers styling many
        // cells add one style per call.
        CellStyle style = workbook.createCellStyle();
        style.setAlignment(HorizontalAlignment.CENTER);
        style.setVerticalAlignment(VerticalAlignment.CENTER);
        // 设置边框
        style.setBorderTop(BorderStyle.THIN);
        style.setBorderBottom(BorderStyle.THIN);
        style.setBorderLeft(BorderStyle.THIN);
        style.setBorderRight(BorderStyle.THIN);
        // 字体加粗
        org.apache.poi.ss.usermodel.Font font = workbook.createFont();
        font.setBold(true);
        style.setFont(font);
        return style;
    }


    protected void genExcelAndDownload(IFormView formView, Workbook workbook, String fileName) {
        File file = FileUtils.createFile(null, fileName);
        InputStream subFileInput = null;
        try (FileOutputStream outputStream = new FileOutputStream(file)) {

            workbook.write(outputStream);

            // 上传文件
            subFileInput = Files.newInputStream(Paths.get(file.getAbsolutePath()));
            // 需要把生成的文件地址添加到缓存中, 确保下载的时候有权限
            String tempFileUrl = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(file.getName(), subFileInput, 60);
            addDownloadPermission(formView.getFormShowParameter().getFormId(), tempFileUrl, formView.getFormShowParameter().getAppId());
            formView.download(tempFileUrl);
        } catch (IOException ex) {
            // An IO failure is only logged; the caller gets no signal and no download is
            // triggered.
            Logger.error("FileImportDownloadFailMsgHandler exportData error", ex);
        } finally {
            // Runs on success and failure alike: closes the upload stream and the workbook, then
            // deletes the local file; the copy saved in the temporary file cache is not touched.
            try {
                if (subFileInput != null) {
                    subFileInput.close();
                }
                workbook.close();
            } catch (IOException exception) {
                Logger.error("FileImportDownloadFailMsgHandler exportData close workbook error", exception);
            }
            FileUtils.deleteLocalFile(file);
        }
    }

    /**
     * The entry key is "TempFileCheckId:" plus the URL's id parameter, stored in the cache region
     * named by formId with 600 as its lifetime argument. The value is JSON holding the form id,
     * app id and a fixed permission item id.
     */
    public static void addDownloadPermission(String formId, String url, String appId) {
        String tempFileId = UrlUtil.getParam(url, "id");
        Map<String, Object> refEntityMap = Maps.newHashMapWithExpectedSize(3);

        refEntityMap.put("entityNum", formId);
        refEntityMap.put("appid", appId);
        refEntityMap.put("permissionItemId", "4ETA=10K6Z4H");

        DistributeSessionlessCache redisCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(formId);
        redisCache.put("TempFileCheckId:" + tempFileId, SerializationUtils.toJsonString(refEntityMap), 600);
    }

    /**
     * Replaces the cell's whole style, so any border or bold style set earlier by getCellStyle is
     * lost; the text is left-aligned and wrapped.
     */
    protected void setCellRedFont(Workbook workbook, Cell failCell) {
        org.apache.poi.ss.usermodel.Font font = workbook.createFont();
        font.setColor(IndexedColors.RED.getIndex());

        CellStyle cellStyle = workbook.createCellStyle();
        cellStyle.setWrapText(true);
        cellStyle.setAlignment(HorizontalAlignment.LEFT);
        cellStyle.setFont(font);
        failCell.setCellStyle(cellStyle);
    }

}
