/*
 * Builds and downloads a blank import template for the scene whose id is cached under selectscene.
 * Row 0 holds the scene name and number with a do-not-edit comment. Row 1 holds the red prompt,
 * row 2 the field codes, and row 3 the field names on grey fill. Column 0 carries the scene's
 * specialide code, followed by one column per usable key field and then the zipname and filename
 * columns. The overridden createCell styles every cell, and a per-instance cache avoids repeated
 * entity metadata lookups.
 */
package kd.hdtc.hrcc.formplugin.web.fileimport.handler;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.domain.fileimport.IFileImportConfigDomainService;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportConfigBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportFieldBo;
import kd.hdtc.hrcc.common.constants.HRCCConstants;
import kd.hdtc.hrdbs.common.exception.HDTCBizException;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFComment;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 批量下载模板处理类
 */
public class FileImportDownloadTempHandler extends FileImportDownloadAbstractHandler {
    private static final Log LOG = LogFactory.getLog(FileImportDownloadTempHandler.class);

    private final IFormView formView;

    public FileImportDownloadTempHandler(IFormView view) {
        this.formView = view;
    }

    private final IFileImportConfigDomainService fileImportConfigDomainService =
        ServiceFactory.getService(IFileImportConfigDomainService.class);

    /**
     * Per-handler cache of entity metadata keyed by entity number, filled by
     * getMainEntityTypeByEntityNum.
     */
    private final Map<String, MainEntityType> entityMainTypeMap = new HashMap<>(HRCCConstants.MAP_SIZE);

    /**
     * 下载模板
     */
    public void downloadTemplate() {
        String confSceneId = formView.getPageCache().get("selectscene");
        try {
            // With no selected scene it only logs; no message reaches the user.
            if (StringUtils.isEmpty(confSceneId)) {
                LOG.error("confSceneId is empty,downloadTemplate fail.");
                return;
            }
            // The id is read from the page cache again rather than reused, and parsed as a long; a
            // non-numeric value throws and is wrapped below.
            FileImportConfigBo fileImportConfigBo =
                fileImportConfigDomainService.getConfigBoById(Long.parseLong(formView.getPageCache().get("selectscene")));
            Workbook templateFile = createTemplateFile(fileImportConfigBo);
            String fileName = String.format(ResManager.loadKDString("%1$s-模板%2$s",
                "FileImportDownloadTempHandler_0", "hdtc-hrcc-formplugin", new Object[0]),
                fileImportConfigBo.getConfigName(), ".xlsx");
            downloadExcelFile(formView, templateFile, fileName);
        } catch (Exception e) {
            LOG.error("FileImportDownloadTempHandler.downloadTemplate,confSceneId=" + confSceneId, e);
            throw new HDTCBizException("downloadTemplate is exception.");
        }
    }

    /**
     * Row indices 2 and 3 are fixed because the fail-file handler reads field codes from row 2 and
     * writes its header cells into rows 2 and 3.
     */
    protected Workbook createTemplateFile(FileImportConfigBo fileImportConfigBo) {
        Workbook workbook = new XSSFWorkbook();
        String configName = fileImportConfigBo.getConfigName();
        Sheet sheet = workbook.createSheet(configName);
        // 首行是场景名称与编码
        createHeaderRowCell(fileImportConfigBo, workbook, sheet);
        // 第一行是提示信息
        Row promptRow = sheet.createRow(1);
        setPromptStyle(fileImportConfigBo, workbook, sheet, promptRow);
        // 设置每列默认宽度
        int width = 30 * 256;
        LinkedHashSet<FileImportFieldBo> keyFieldLinkedSet = fileImportConfigBo.getKeyFieldSet();
        // 标题行字段编码
        Row titleNumRow = sheet.createRow(2);
        // 标题行字段名称
        Row titleNameRow = sheet.createRow(3);
        int idx = 0;
        // 场景编码默认就是场景编码.specialide
        createCell(workbook, titleNumRow,
            Pair.of(idx, fileImportConfigBo.getConfigNumber() + "." + "specialide"));
        Cell sceneNumberCell = createCell(workbook, titleNameRow,
            Pair.of(idx, String.format(ResManager.loadKDString("%s导入区域唯一性标识码",
                "FileImportDownloadTempHandler_1", "hdtc-hrcc-formplugin", new Object[0]),
                fileImportConfigBo.getConfigName() + ".")));
        // Format @ is Excel's text format, applied as the column default so values typed in later
        // stay text.
        setCellStyleText(workbook, sheet, sceneNumberCell, workbook.createDataFormat().getFormat("@"));
        sheet.setColumnWidth(idx++, width);
        // region 选字段内容
        idx = createDataFieldCell(workbook, sheet, width, keyFieldLinkedSet, titleNumRow, titleNameRow, idx);
        // endregion
        // zip文件名称
        createCell(workbook, titleNumRow, Pair.of(idx, "zipname"));
        Cell zipFileNameCell = createCell(workbook, titleNameRow,
            Pair.of(idx, ResManager.loadKDString("压缩包名称", "FileImportDownloadTempHandler_2",
                "hdtc-hrcc-formplugin", new Object[0])));
        setCellStyleText(workbook, sheet, zipFileNameCell, workbook.createDataFormat().getFormat("@"));
        sheet.setColumnWidth(idx++, width);
        // 附件名称
        createCell(workbook, titleNumRow, Pair.of(idx, "filename"));
        Cell fileNameCell = createCell(workbook, titleNameRow,
            Pair.of(idx, ResManager.loadKDString("附件名称", "FileImportDownloadTempHandler_3",
                "hdtc-hrcc-formplugin", new Object[0])));
        setCellStyleText(workbook, sheet, fileNameCell, workbook.createDataFormat().getFormat("@"));
        sheet.setColumnWidth(idx, width);
        // Set last, so column 0 ends up 60 characters wide instead of the 30 given above.
        sheet.setColumnWidth(0, 60 * 256);
        return workbook;
    }

    private void setCellStyleText(Workbook workbook, Sheet sheet, Cell cell, short format) {
        CellStyle dataCellStyle = workbook.createCellStyle();
        dataCellStyle.setDataFormat(format);
        sheet.setDefaultColumnStyle(cell.getColumnIndex(), dataCellStyle);
    }

    /**
     * Fields whose entity has no metadata are skipped without advancing idx, keeping the written
     * columns contiguous.
     */
    private int createDataFieldCell(Workbook workbook, Sheet sheet, int width,
        LinkedHashSet<FileImportFieldBo> keyFieldLinkedSet, Row titleNumRow, Row titleNameRow, int idx) {
        for (FileImportFieldBo fileImportFieldBo : keyFieldLinkedSet) {
            // 判断字段是否存在，存在的才设置具体的值
            MainEntityType mainEntityType = getMainEntityTypeByEntityNum(fileImportFieldBo.getEntityNumber());
            if (mainEntityType == null) {
                continue;
            }
            // 标题行字段编码
            createCell(workbook, titleNumRow, Pair.of(idx, fileImportFieldBo.getFullFiledNumber()));
            // 标题行字段名称
            Cell fieldNameCell = createCell(workbook, titleNameRow, Pair.of(idx, fileImportFieldBo.getFullFiledName()));
            // 日期类型需要设置格式和批注
            if (StringUtils.equals(fileImportFieldBo.getDataType().getName(), "java.util.Date")) {
                setDateFormat(workbook, sheet, fieldNameCell);
            }
            // 文本字段 设置文本格式
            else {
                // Header names are always set as strings by createCell, so this check holds for
                // every non-date field.
                if (fieldNameCell.getCellType().equals(CellType.STRING)) {
                    setCellStyleText(workbook, sheet, fieldNameCell,
                        workbook.createDataFormat().getFormat("@"));
                }
            }
            sheet.setColumnWidth(idx++, width);
        }
        return idx;
    }

    private void createHeaderRowCell(FileImportConfigBo fileImportConfigBo, Workbook workbook, Sheet sheet) {
        // The anchor is all zeros, placing the comment box at the top-left of the sheet.
        XSSFDrawing drawing = (XSSFDrawing)sheet.createDrawingPatriarch();
        XSSFClientAnchor anchor = drawing.createAnchor(0, 0, 0, 0, 0, 0, 0, 0);
        XSSFComment comment = drawing.createCellComment(anchor);
        Row headerRow = sheet.createRow(0);
        // 设置场景名称和标识
        Cell sceneCell = createCell(workbook, headerRow,
            Pair.of(0,
                fileImportConfigBo.getConfigName() + " # " + fileImportConfigBo.getConfigNumber()));
        // 批注信息
        comment.setString(ResManager.loadKDString("本字段为场景名称与编码，请勿修改。", "FileImportDownloadTempHandler_4",
            "hdtc-hrcc-formplugin", new Object[0]));
        sceneCell.setCellComment(comment);
    }

    private void downloadExcelFile(IFormView formView, Workbook workbook, String fileName) {
        super.genExcelAndDownload(formView, workbook, fileName);
    }

    /**
     * The comment is anchored to the field's own column on row 3. The column default style uses
     * the current user's date pattern, so typed dates display in that pattern.
     */
    private void setDateFormat(Workbook workbook, Sheet sheet, Cell cell) {
        XSSFDrawing drawing = (XSSFDrawing)sheet.createDrawingPatriarch();
        XSSFClientAnchor anchor = drawing.createAnchor(0, 0, 0, 0, cell.getColumnIndex(),
            3, cell.getColumnIndex(),
            3);
        XSSFComment comment = drawing.createCellComment(anchor);
        // 获取当前用户的日期格式
        String dateFormat = HRDateTimeUtils.getUserSettingFormat().toPattern();
        // 批注信息
        comment.setString(ResManager.loadKDString("日期格式请填写为YYYY/MM/DD，例如2024/5/12。",
            "FileImportDownloadTempHandler_5", "hdtc-hrcc-formplugin", new Object[0]));
        cell.setCellComment(comment);
        // 获取格式化日期所需要的 DataFormat
        DataFormat format = workbook.createDataFormat();
        // 根据格式字符串获取格式代码
        short dateFormatIndex = format.getFormat(dateFormat);
        CellStyle dataCellStyle = workbook.createCellStyle();
        dataCellStyle.setDataFormat(dateFormatIndex);
        sheet.setDefaultColumnStyle(cell.getColumnIndex(), dataCellStyle);
    }

    /**
     * Row height is the sheet's default height, truncated to whole points, times the number of
     * lines in the prompt. For example, three lines at a 15-point default give 45 points. The
     * prompt is split on newline characters.
     */
    private void setPromptStyle(FileImportConfigBo fileImportConfigBo, Workbook workbook, Sheet sheet, Row promptRow) {
        Cell promptCell =
            createCell(workbook, promptRow, Pair.of(0, fileImportConfigBo.getPrompt()));
        // 设置合适行高
        int rowHeight = (int)sheet.getDefaultRowHeightInPoints();
        // 多行高度计算规则 原始行高*行数
        promptRow.setHeightInPoints(fileImportConfigBo.getPrompt().split("\\\n").length * rowHeight);
        super.setCellRedFont(workbook, promptCell);
    }

    /**
     * 主实体对象Map，性能优化
     * 
     * @param entityNumber 实体编码
     * @return 主实体对象
     */
    private MainEntityType getMainEntityTypeByEntityNum(String entityNumber) {
        // A cached null counts as a miss, so entities with no metadata are looked up again on
        // every call.
        MainEntityType mainEntityType = entityMainTypeMap.get(entityNumber);
        if (mainEntityType != null) {
            return mainEntityType;
        }
        mainEntityType = MetadataUtils.getMainEntityType(entityNumber);
        entityMainTypeMap.put(entityNumber, MetadataUtils.getMainEntityType(entityNumber));
        return mainEntityType;
    }

    @Override
    protected CellStyle getCellStyle(Workbook workbook) {
        return workbook.createCellStyle();
    }

    @Override
    protected Cell createCell(Workbook workbook, Row row, Pair<Integer, String> showMsg) {
        Cell cellMsg = row.createCell(showMsg.getLeft());
        cellMsg.setCellValue(showMsg.getRight());
        CellStyle cellStyle = getCellStyle(workbook);
        int rowNum = row.getRowNum();
        if (rowNum == 3) {
            cellStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
            cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        }
        cellMsg.setCellStyle(cellStyle);
        return cellMsg;
    }
}
