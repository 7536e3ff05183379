/*
 * Builds an Excel file of only the failed rows of a file-import task and sends it to the user.
 * downloadFailExcel fetches the task's first attachment (the imported workbook) and a map of fail
 * messages keyed by zip name plus separator plus file name. On the first sheet it shifts every
 * column right by one (unless a failMsg column already exists), then walks data rows bottom-up. It
 * deletes rows with no message and writes the message into column 0 of the rest. Row 2 holds field
 * codes and row 3 field names, matching the layout the template handler writes.
 */
package kd.hdtc.hrcc.formplugin.web.fileimport.handler;

import java.io.File;
import java.io.FileInputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.common.service.FileImportCommonService;
import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImportTaskEntityService;
import kd.hdtc.hrcc.business.domain.fileimport.utils.FileImportUtils;
import kd.hdtc.hrcc.common.constants.HRCCConstants;
import kd.hdtc.hrdbs.common.exception.HDTCBizException;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.FileUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.platform.DynamicObjectUtils;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 下载错误Excel处理类
 */
public class FileImportDownloadFailExcelHandler extends FileImportDownloadAbstractHandler {
    private static final Log LOG = LogFactory.getLog(FileImportDownloadFailExcelHandler.class);

    private final IFormView formView;

    public FileImportDownloadFailExcelHandler(IFormView formView) {
        this.formView = formView;
    }

    private static final String EXCEL_SUFFIX = ".xlsx";

    /**
     * Fetched from the service factory when the handler is built; used only to query the task's
     * fail entries.
     */
    private final IFileImportTaskEntityService fileImportTaskEntityService =
        ServiceFactory.getService(IFileImportTaskEntityService.class);

    /**
     * 下载失败数据Excel
     *
     * @param taskDyn 任务动态对象
     */
    public void downloadFailExcel(DynamicObject taskDyn) {
        // A null task only logs; no notification is shown to the user.
        if (taskDyn == null) {
            LOG.error("downloadFailExcel fail, taskDyn is null");
            return;
        }
        String sceneName = taskDyn.getString("config.name");
        Long bizTaskId = taskDyn.getLong("id");
        // The file name fills the localized pattern with the scene name and the .xlsx suffix.
        String fileName = String.format(ResManager.loadKDString("%1$s-错误数据%2$s",
            "FileImportDownloadFailExcelHandler_0", "hdtc-hrcc-formplugin", new Object[0]), sceneName, EXCEL_SUFFIX);
        List<Map<String, Object>> attachmentList =
            AttachmentServiceHelper.getAttachments("hrcc_fileimporttaskop", bizTaskId, "attachmentmapping", false);
        String errTipMsg = ResManager.loadKDString("暂无数据可下载", "FileImportDownloadFailExcelHandler_1",
            "hdtc-hrcc-formplugin", new Object[0]);
        if (CollectionUtils.isEmpty(attachmentList)) {
            formView.showErrorNotification(errTipMsg);
            return;
        }

        // Only the first attachment is used; its relative URL is downloaded to a local temp file
        // whose path is opened below.
        String excelFilePath = FileUtils.downloadFile(FileUtils.dealPath(attachmentList.get(0).get("relativeUrl") + "",
            null), EXCEL_SUFFIX);
        // Each returned object is one fail-entry row of the task, so the list can hold several
        // entries for the same task id.
        List<DynamicObject> failDynList = fileImportTaskEntityService.queryOriginalList(
            "id,taskstatus,failentryentity.failzipname,failentryentity.failfilename,failentryentity.failmsg,failentryentity.failmsg_tag",
            new QFilter[] {new QFilter("id", "=", bizTaskId)});
        if (CollectionUtils.isEmpty(failDynList)) {
            FileUtils.deleteLocalFile(new File(excelFilePath));
            formView.showErrorNotification(errTipMsg);
            return;
        }
        // 识别标识：zip压缩包名称+分隔符+附件名称
        String fileImportFileComma = FileImportCommonService.getInstance().getFileImportFileComma();
        LinkedHashMap<String, String> failFileMsgMap = new LinkedHashMap<>(HRCCConstants.MAP_SIZE);
        // Keys use the same zip name, separator and file name join that
        // removeSuccessRowAndCreateFailCell rebuilds from each sheet row. A duplicate key keeps
        // the last message.
        failDynList.forEach(dyn -> failFileMsgMap.put(dyn.getString("failentryentity.failzipname")
            + fileImportFileComma + dyn.getString("failentryentity.failfilename"),
            // 失败子表上设置了文本标记
            DynamicObjectUtils.getBigText(dyn, "failentryentity.failmsg")));
        // 错误信息 多语言
        String errMsgName = ResManager.loadKDString("错误信息", "FileImportDownloadFailExcelHandler_2",
            "hdtc-hrcc-formplugin", new Object[0]);
        // Both the stream and the workbook are closed by try-with-resources. Any failure,
        // including a missing header or cell, is logged with the task id and rethrown as a
        // business exception.
        try (FileInputStream fis = new FileInputStream(new File(excelFilePath));
            Workbook workbook = new XSSFWorkbook(fis)) {
            Sheet sheet = workbook.getSheetAt(0);
            // 获取导入文件数据的标题行，用来下一步找到文件 压缩包名称列 和 附件名称 的index
            LinkedHashMap<String, Integer> headerNumIdxMap = getFieldNumIdxMap(sheet);
            // moveColumn changes column positions, so the index map read before it is stale; it is
            // only used to detect an existing failMsg column.
            moveColumn(workbook, sheet, headerNumIdxMap);
            // 移动列后重新获取标题行
            headerNumIdxMap = getFieldNumIdxMap(sheet);
            // Taken once before deletion; the loop then walks down from this index while rows
            // below it shift.
            int lastRowNum = sheet.getLastRowNum();
            removeSuccessRowAndCreateFailCell(failFileMsgMap, errMsgName, workbook, headerNumIdxMap, lastRowNum);
            // 设置列宽
            sheet.setColumnWidth(0, 256 * 30);
            sheet.setColumnWidth(1, 256 * 60);
            genExcelAndDownload(formView, workbook, fileName);
        } catch (Exception exception) {
            LOG.error("FileImportDownloadFailExcelHandler.downloadFailExcel,bizTaskId=" + bizTaskId, exception);
            throw new HDTCBizException("downloadFailExcel is Exception");
        } finally {
            FileUtils.deleteLocalFile(new File(excelFilePath));
        }

    }

    /**
     * Walking from the last row upward means a removed row only shifts rows already handled, so no
     * row is skipped. For example, with rows 4 to 6 where row 5 has no message, row 6 is kept
     * first, then row 5 is removed and row 6 moves up to 5. Rows 0 and 1 are never touched.
     */
    private void removeSuccessRowAndCreateFailCell(LinkedHashMap<String, String> failFileMsgMap, String errMsgName,
        Workbook workbook, LinkedHashMap<String, Integer> headerNumIdxMap, int lastRowNum) {
        Sheet sheet = workbook.getSheetAt(0);
        String fileImportFileComma = FileImportCommonService.getInstance().getFileImportFileComma();
        for (int i = lastRowNum; i >= 2; i--) {
            Row row = sheet.getRow(i);
            // Row 2 is the field-code row, so the new column gets the code failMsg, which
            // moveColumn later checks for.
            if (i == 2) {
                createFailCell(workbook, row, "failMsg");
            } else if (i == 3) {
                createFailCell(workbook, row, errMsgName);
            } else {
                // The zipname and filename codes must exist in row 2; a missing code or cell makes
                // this throw.
                String zipFileName = row.getCell(headerNumIdxMap.get("zipname")).getStringCellValue();
                String excelFileName = row.getCell(headerNumIdxMap.get("filename")).getStringCellValue();
                // A row with no matching message, or an empty one, counts as imported
                // successfully.
                String failMsg = failFileMsgMap.get(zipFileName + fileImportFileComma + excelFileName);
                if (StringUtils.isEmpty(failMsg)) {
                    // 没有错误信息，是成功的数据，需要删除
                    sheet.removeRow(row);
                    // After removeRow the slot is empty, so the rows below are pulled up by one to
                    // close the gap.
                    if (i + 1 <= sheet.getLastRowNum()) {
                        sheet.shiftRows(i + 1, sheet.getLastRowNum(), -1);
                    }
                } else {
                    createFailCell(workbook, row, failMsg);
                }
            }
        }
    }

    /**
     * 获取导入文件数据的标题行，用来下一步找到文件 压缩包名称列 和 附件名称 的index
     *
     * @param sheet 工作簿
     * @return 标题行
     */
    private LinkedHashMap<String, Integer> getFieldNumIdxMap(Sheet sheet) {
        // Returns the code-to-column map of row 2 only. If the sheet has fewer than three rows the
        // map stays empty.
        int lastRowNum = sheet.getLastRowNum();
        LinkedHashMap<String, Integer> headerNumIdxMap = new LinkedHashMap<>(HRCCConstants.MAP_SIZE);
        for (int i = 0; i <= lastRowNum; i++) {
            if (i == 2) {
                Row row = sheet.getRow(i);
                headerNumIdxMap = FileImportUtils.getHeaderNumIdxMap(row);
                break;
            }
        }
        return headerNumIdxMap;
    }

    /**
     * 移动列
     *
     * @param sheet Sheet页
     * @param headerNumIdxMap 标题行
     */
    private void moveColumn(Workbook workbook, Sheet sheet, LinkedHashMap<String, Integer> headerNumIdxMap) {
        // A failMsg code in row 2 means column 0 already holds the message column, so the sheet is
        // reused as is.
        if (headerNumIdxMap.containsKey("failMsg")) {
            // 已经初始化了，不需要移动列
            return;
        }
        int lastRowNum = sheet.getLastRowNum();
        for (int j = 0; j <= lastRowNum; j++) {
            Row row = sheet.getRow(j);
            // Cells are copied from the rightmost toward column 0 so each cell is read before its
            // right neighbour overwrites it. An empty row reports -1 and is skipped.
            for (int i = row.getLastCellNum() - 1; i >= 0; i--) {
                Cell oldCell = row.getCell(i);
                Cell newCell = row.createCell(i + 1);
                copyCell(workbook, oldCell, newCell);
            }
            // Column 0 is cleared of value and comment after the shift, ready for the fail
            // message.
            Cell createNewCell = row.createCell(0);
            createNewCell.setCellComment(null);
            createNewCell.setBlank();
        }
    }

    /**
     * 拷贝单元格
     *
     * @param workbook 工作簿
     * @param oldCell 旧的单元格
     * @param newCell 新的单元格
     */
    private void copyCell(Workbook workbook, Cell oldCell, Cell newCell) {
        // A missing source cell leaves the target as the blank cell just created.
        if (oldCell != null) {
            // 设置值
            switch (oldCell.getCellType()) {
                case STRING:
                    newCell.setCellValue(oldCell.getStringCellValue());
                    break;
                case NUMERIC:
                    // 日期
                    if (DateUtil.isCellDateFormatted(oldCell)) {
                        newCell.setCellValue(oldCell.getDateCellValue());
                    } else {
                        newCell.setCellValue(oldCell.getNumericCellValue());
                    }
                    break;
                case BOOLEAN:
                    newCell.setCellValue(oldCell.getBooleanCellValue());
                    break;
                case FORMULA:
                    newCell.setCellFormula(oldCell.getCellFormula());
                    break;
                case BLANK:
                    newCell.setBlank();
                    break;
                case ERROR:
                    newCell.setCellErrorValue(oldCell.getErrorCellValue());
                    break;
                default:
                    break;
            }
            // copy 批注
            newCell.setCellComment(oldCell.getCellComment());
            // copy 单元格样式: the source style is shared, not cloned, since a workbook holds at most
            // 64000 styles; the red font gets a style of its own in setCellRedFont.
            newCell.setCellStyle(oldCell.getCellStyle());
        }
    }

    /**
     * Always writes into column 0. Only rows up to 3 (the two header rows) also get the red font
     * from the base class helper.
     */
    private void createFailCell(Workbook workbook, Row row, String newCellValue) {
        Cell failCell = row.getCell(0);
        int rowNum = row.getRowNum();
        failCell.setCellValue(newCellValue);
        // 仅标题行设置红色
        if (rowNum > 3) {
            return;
        }
        setCellRedFont(workbook, failCell);
    }
}
