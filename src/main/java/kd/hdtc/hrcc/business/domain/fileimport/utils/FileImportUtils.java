/*
 * Helpers of the upload wizard and the fail-file export.
 */
package kd.hdtc.hrcc.business.domain.fileimport.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;

import kd.bos.form.control.AttachmentPanel;
import kd.hdtc.hrcc.common.constants.HRCCConstants;

/**
 * 附件导入工具
 */
public class FileImportUtils {

    /**
     * 移除附件面板中的全部文件
     */
    public static void removeAllFileInPanel(AttachmentPanel attachmentPanel) {
        // The loop walks a copy of the attachment list taken before any removal, so each remove
        // call changes the panel's own data while the loop still sees every file that was there at
        // the start.
        for (Map<String, Object> file : new ArrayList<>(attachmentPanel.getAttachmentData())) {
            attachmentPanel.remove(file);
        }
    }

    /**
     * 标题行：字段编码 -> 列号，按列顺序，跳过空单元格
     */
    public static LinkedHashMap<String, Integer> getHeaderNumIdxMap(Row row) {
        // The linked map keeps header codes in the order the row yields its cells, which is
        // left-to-right column order.
        LinkedHashMap<String, Integer> headerNumIdxMap = new LinkedHashMap<>(HRCCConstants.MAP_SIZE);
        // A missing header row gives an empty map, not null, so callers can look up codes without
        // a null check.
        if (row == null) {
            return headerNumIdxMap;
        }
        for (Cell cell : row) {
            // Only string cells with text count as headers; numeric, formula, blank and
            // empty-string cells are skipped, so their columns get no mapping.
            if (cell.getCellType() == CellType.STRING && !cell.getStringCellValue().isEmpty()) {
                // A repeated code keeps its first position in the order but takes the later
                // column, e.g. "name" in columns 1 and 4 maps to 4.
                headerNumIdxMap.put(cell.getStringCellValue(), cell.getColumnIndex());
            }
        }
        return headerNumIdxMap;
    }
}
