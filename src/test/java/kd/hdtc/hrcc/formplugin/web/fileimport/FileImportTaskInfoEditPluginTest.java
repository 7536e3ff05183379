/*
 * Checks the import task detail page in three parts: labels, button visibility and progress for
 * each task status; how the failed-row sheet is built for download; and how operations pass their
 * data. Each scenario opens the page on a prepared task id and reads controls, model values,
 * messages and the view log. Several checks empty the log first with drainLog, so a later contains
 * or anyMatch sees only lines from the step under test. Some steps change records through
 * RecordStore or AttachmentServiceHelper before acting, because the page reads the stored task
 * again on refresh.
 */
package kd.hdtc.hrcc.formplugin.web.fileimport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.store.RecordStore;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hdtc.hrcc.business.common.enums.FileImportTipsEnum;
import kd.hdtc.hrcc.formplugin.web.PageTestBase;

public class FileImportTaskInfoEditPluginTest extends PageTestBase {

    /**
     * Reads a label's text; the cast fails the test if the key names a control of another type.
     */
    private static String label(FormView view, String key) {
        return ((Label) view.getControl(key)).getText();
    }

    /**
     * Returns the progress bar control; every progress check in these tests reads this one key.
     */
    private static ProgressBar bar(FormView view) {
        return view.getControl("progressbarap");
    }

    @Test
    public void completedImportShowsResultsAndPassesSelectedRowsToDeleteFile() {
        FormView view = open("hrcc_fileimporttaskinfo", 1401L);
        assertEquals("IMP-0001", label(view, "tasknumberlabel"));
        assertEquals("Employee photos", label(view, "tasknamelabel"));
        // Task 1401 has two successful rows and one failed row, so the counts show as strings "2"
        // and "1".
        assertEquals("2", label(view, "successnumlabel"));
        assertEquals("1", label(view, "failnumlabel"));
        assertEquals("导入完成", label(view, "successlabel"));
        // A finished import may delete files or export failures. Continue import only belongs to
        // aborted tasks.
        assertTrue(view.isVisible("deletefile") && view.isVisible("exportfailmsg"));
        assertFalse(view.isVisible("continueimport"));
        assertEquals(100, bar(view).getPercent());
        EntryGrid grid = view.getControl("successentryentity");
        // Grid column headers come from the task's field names, in the order field1, field2.
        assertEquals("Number", grid.getColumnProperties().get("field1.header"));
        assertEquals("Name", grid.getColumnProperties().get("field2.header"));
        assertEquals("Li Si", view.getModel().getValue("field2", 1));
        // shownum is the number of field columns in use; field1 and field2 give 2.
        assertEquals(2, view.getModel().getValue("shownum"));

        // With no grid row selected, delete fails and shows a prompt instead of running.
        assertFalse(view.invokeOperation("deletefile").isSuccess());
        assertEquals("请选择一行数据。", view.getMessages().get(0));
        grid.setSelectRows(0, 1);
        view.drainLog();
        view.invokeOperation("deletefile");
        // Selecting grid rows 0 and 1 passes their entry primary keys, 14011 and 14012, in the
        // operation option under successEntryPkIdList.
        assertTrue(view.drainLog().contains("option: {successEntryPkIdList=[14011,14012]}"));
    }

    @Test
    public void progressAndStatusDecideLabelsButtonsAndRefresh() {
        // executing: percentage below 100, a tick at 100 completes the page
        FormView view = open("hrcc_fileimporttaskinfo", 1402L);
        assertEquals("导入进行中", label(view, "inglabel"));
        assertTrue(view.isVisible("inglabel"));
        assertFalse(view.isVisible("deletefile"));
        assertEquals(25, bar(view).getPercent());
        assertEquals("25%", label(view, "progresslabel"));
        // Appends three rows with deal status "1" to the stored task, so a reload finds every row
        // done.
        DynamicObject task = RecordStore.load("hrcc_fileimporttask", 1402L);
        for (int i = 0; i < 3; i++) {
            task.getDynamicObjectCollection("successentryentity").addNew().set("dealstatus", "1");
        }
        RecordStore.save(task);
        // One timer tick reloads the task and reaches 100 percent. The bar then stops, the status
        // becomes "2" and the page shows the completed layout.
        view.tickProgress("progressbarap");
        assertEquals(100, bar(view).getPercent());
        assertFalse(bar(view).isStarted());
        assertEquals("2", view.getModel().getDataEntity().getString("taskstatus"));
        assertEquals("导入完成", label(view, "successlabel"));
        assertTrue(view.isVisible("deletefile"));
        // The entry now holds the four rows reloaded from the saved task, proving the page took in
        // the new data.
        assertEquals(4, view.getModel().getEntryEntity("successentryentity").size());

        // aborted: continue asks, yes continues and refreshes
        view = open("hrcc_fileimporttaskinfo", 1403L);
        assertEquals("导入终止", label(view, "abortedlabel"));
        assertTrue(view.isVisible("continueimport"));
        // An aborted task stops below 100 percent, and continue import is the only way forward.
        assertTrue(bar(view).getPercent() < 100);
        view.invokeOperation("continueimport");
        // Answering no must leave the stored status at "4".
        view.answerConfirm(false);
        assertEquals("4", RecordStore.load("hrcc_fileimporttask", 1403L).getString("taskstatus"));
        view.invokeOperation("continueimport");
        view.drainLog();
        // Answering yes changes the stored status away from "4" and refreshes the page.
        view.answerConfirm(true);
        assertTrue(view.drainLog().contains("operation: refresh"));
        assertFalse("4".equals(RecordStore.load("hrcc_fileimporttask", 1403L).getString("taskstatus")));

        // the fail tab refreshes only when the cached count differs from the loaded rows
        view = open("hrcc_fileimporttaskinfo", 1401L);
        view.drainLog();
        // The row count cached at load still matches the loaded fail rows, so switching tabs does
        // not refresh.
        view.selectTab("tabap", "failtabap");
        assertFalse(view.drainLog().contains("operation: refresh"));
        // Emptying the fail entry in memory makes the loaded row count differ from the cached
        // count, so the next switch to the tab must refresh.
        view.getModel().getDataEntity(true).getDynamicObjectCollection("failentryentity").clear();
        view.selectTab("tabap", "failtabap");
        assertTrue(view.drainLog().contains("operation: refresh"));

        // a delete task cannot be deleted again
        view = open("hrcc_fileimporttaskinfo", 1404L);
        assertEquals("删除完成", label(view, "successlabel"));
        assertFalse(view.isVisible("deletefile"));
        // Task 1404 is itself a delete task. The button is hidden, and calling the operation
        // anyway fails with an error notification.
        assertFalse(view.invokeOperation("deletefile").isSuccess());
        assertEquals("error: 删除附件的任务不能重复删除。", lastNotification(view));

        // no shown fields: extension columns hidden, shownum 0
        view = open("hrcc_fileimporttaskinfo", 19001L);
        // Task 19001 uses no extension fields, so shownum is 0 and both ends of the field1 to
        // field8 range stay hidden.
        assertEquals(0, view.getModel().getValue("shownum"));
        assertFalse(view.isVisible("field1") || view.isVisible("field8"));
    }

    @Test
    public void failSheetKeepsOnlyFailedRowsWithTheMessageFirst() throws Exception {
        FormView view = open("hrcc_fileimporttaskinfo", 19002L);
        view.invokeOperation("exportfailmsg");
        assertEquals(1, view.getDownloads().size());
        // Takes the log line that starts "download: " and drops everything up to " -> ", which
        // leaves the local path of the written file.
        String local = view.drainLog().stream().filter(l -> l.startsWith("download: ")).findFirst().get().replaceAll(".* -> ", "");
        assertTrue(local.endsWith("Employee photos-错误数据.xlsx"));
        try (Workbook book = new XSSFWorkbook(new FileInputStream(local))) {
            Sheet sheet = book.getSheetAt(0);
            // Rows 0 and 1 come before the code row at 2 and the name row at 3. Rows 4 and 5 hold
            // the two failed records, so 5 is the last row index.
            assertEquals(5, sheet.getLastRowNum());
            assertEquals("failMsg", sheet.getRow(2).getCell(0).getStringCellValue());
            assertEquals("错误信息", sheet.getRow(3).getCell(0).getStringCellValue());
            // The message column is added at index 0 and shifts the mapping sheet's columns right
            // by one. zipname moves from 2 to 3, and the file name moves from 3 to 4.
            assertEquals("zipname", sheet.getRow(2).getCell(3).getStringCellValue());
            short red = IndexedColors.RED.getIndex();
            // The added code and name header cells are both in red font.
            assertEquals(red, book.getFontAt(sheet.getRow(2).getCell(0).getCellStyle().getFontIndex()).getColor());
            assertEquals(red, book.getFontAt(sheet.getRow(3).getCell(0).getCellStyle().getFontIndex()).getColor());
            Row first = sheet.getRow(4);
            Row second = sheet.getRow(5);
            assertEquals("E001.jpg is not a picture.", first.getCell(0).getStringCellValue());
            assertEquals("E001.jpg", first.getCell(4).getStringCellValue());
            assertEquals("No employee with number E003.", second.getCell(0).getStringCellValue());
            assertEquals("E003.jpg", second.getCell(4).getStringCellValue());
        }

        // no mapping sheet: error, no file
        AttachmentServiceHelper.saveAttachments("hrcc_fileimporttaskop", 19002L, "attachmentmapping", Collections.emptyList());
        view.invokeOperation("exportfailmsg");
        assertEquals("error: 暂无数据可下载", lastNotification(view));
        assertEquals(1, view.getDownloads().size());

        // a sheet with more cells than a workbook may hold styles
        Path big = Files.createTempFile("mapping-big", ".xlsx");
        try (Workbook book = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(big)) {
            Sheet sheet = book.createSheet();
            for (int r = 0; r < 3300; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < 20; c++) {
                    // Row 2 is the code row, with zipname and filename in columns 2 and 3. The
                    // other rows point at photos1.zip and E001.jpg so they match a file of the
                    // task.
                    row.createCell(c).setCellValue(c == 2 ? (r == 2 ? "zipname" : "photos1.zip") : c == 3 ? (r == 2 ? "filename" : "E001.jpg") : "v" + c);
                }
            }
            book.write(out);
        }
        Map<String, Object> sheetFile = new HashMap<>();
        sheetFile.put("name", "mapping-big.xlsx");
        sheetFile.put("relativeUrl", big.toString());
        AttachmentServiceHelper.saveAttachments("hrcc_fileimporttaskop", 19002L, "attachmentmapping", Collections.singletonList(sheetFile));
        view.invokeOperation("exportfailmsg");
        // The large sheet adds a second download after the first export's file.
        assertEquals(2, view.getDownloads().size());
        Files.delete(big);

        // no fail rows: message, no file
        view = open("hrcc_fileimporttaskinfo", 19001L);
        view.invokeOperation("exportfailmsg");
        assertEquals(FileImportTipsEnum.EXCEL_NO_FAIL_DATA_ERROR.getInfo(), view.getMessages().get(0));
        assertTrue(view.getDownloads().isEmpty());
        assertNull(lastNotification(view));
    }
}
