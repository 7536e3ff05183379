/*
 * Runs whole imports end to end. The upload wizard takes a scene, a zip of files and a mapping
 * sheet, then starts the import and opens the new task. The tests then check the stored task, its
 * success and fail rows, and the employee fields that receive files. Other tests cover the export
 * of failed rows, the cache list of uploaded files and its task counts, deleting an imported file
 * through a delete task, continuing task 1403, the per-row checks against the scene settings, and
 * a sheet of another scene. After each test, dropTaskFiles clears the files seeded on task 1403.
 */
package kd.hdtc.hrcc.formplugin.web.fileimport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.After;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.store.RecordStore;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hdtc.hrcc.formplugin.web.PageTestBase;

public class FileImportExecuteTest extends PageTestBase {

    /**
     * Zips and mapping sheets that the tests upload.
     */
    private static final Path FILES = Paths.get("example/data/files");

    @Test
    public void startImportAttachesFilesAndExportHoldsTheFailedRow() throws Exception {
        // Scene 1301 with three sheet rows: two keys match employees and E999 matches none.
        Object taskId = importThroughWizard(FILES.resolve("emp-photos.zip"), FILES.resolve("mapping-emp-photos.xlsx"));
        DynamicObject task = RecordStore.load("hrcc_fileimporttask", taskId);
        assertEquals("2", task.getString("taskstatus"));
        assertEquals(3, task.getInt("totalnum"));
        assertEquals(2, task.getDynamicObjectCollection("successentryentity").size());
        // showvalue holds the shown columns of the matched record, and success row 1 belongs to Li
        // Si.
        assertTrue(task.getDynamicObjectCollection("successentryentity").get(1).getString("showvalue").contains("Li Si"));
        // demo_dept.name through the relation row dept.id <-> id
        assertTrue(task.getDynamicObjectCollection("successentryentity").get(1).getString("showvalue").contains("Sales"));
        DynamicObject fail = task.getDynamicObjectCollection("failentryentity").get(0);
        assertEquals("E999.jpg", fail.getString("failfilename"));
        // A key with no matching record fails its row with a message naming the key value.
        assertEquals("未找到关键字段值为E999的数据。", fail.getString("failmsg"));
        // An imported file lands as a tempfile/ path in the employee's photo field.
        assertTrue(RecordStore.load("demo_employee", 201L).getString("photo").startsWith("tempfile/"));

        FormView page = open("hrcc_fileimporttaskinfo", taskId);
        page.invokeOperation("exportfailmsg");
        // The download key from the export is resolved to a local file through the temp file
        // cache.
        String local = CacheFactory.getCommonCacheFactory().getTempFileCache().getLocalPath(page.getDownloads().get(0));
        try (Workbook workbook = new XSSFWorkbook(new FileInputStream(local))) {
            Sheet sheet = workbook.getSheetAt(0);
            // The last row index is 4, so four rows sit above the single failed row, and that
            // row's first cell holds the fail message.
            assertEquals(4, sheet.getLastRowNum());
            assertEquals(fail.getString("failmsg"), sheet.getRow(4).getCell(0).getStringCellValue());
        }
    }

    @Test
    public void importRecordsItsFilesForTheCacheListAndItsTaskList() {
        Object taskId = importThroughWizard(FILES.resolve("photos1.zip"), FILES.resolve("mapping-IMP-0001.xlsx"));
        FormView list = open("hrcc_fileimportmeditope", null);
        Map<String, DynamicObject> rows = new HashMap<>();
        list.getListRows().forEach(row -> rows.put(row.getString("number"), row));
        // photos1.zip was recorded for tasks 1401 and 1404 and gets the new task; the sheet is new
        assertEquals(3, rows.get("photos1.zip").getInt("reltaskcount"));
        DynamicObject sheet = rows.get("mapping-IMP-0001.xlsx");
        // The new sheet is linked only to this task. Clicking its count opens a task list holding
        // just that task.
        assertEquals(1, sheet.getInt("reltaskcount"));
        list.hyperLinkClick("reltaskcount", list.getListRows().indexOf(sheet));
        // The list the hyperlink shows is opened from its show parameter so its rows can be read.
        List<DynamicObject> tasks = FormView.open(list.getShownForms().get(0)).getListRows();
        assertEquals(1, tasks.size());
        assertEquals(taskId, tasks.get(0).getPkValue());
        list.selectRows(sheet.getPkValue());
        // File migration on the selected cache row sets ismigrated on that cache record.
        list.invokeOperation("filemigration");
        assertTrue(RecordStore.load("hrcc_fileimportcache", sheet.getPkValue()).getBoolean("ismigrated"));
    }

    @Test
    public void keyOnTheRelatedEntityFindsTheRecordsAndDatesShowAsText() {
        // Scene 1302 finds employees through a department key. Dates in showvalue come out as
        // quoted text, and D09 matches no department.
        DynamicObject task = RecordStore.load("hrcc_fileimporttask",
                importThroughWizard(1302L, FILES.resolve("emp-photos.zip"), FILES.resolve("mapping-dept-photos.xlsx")));
        assertEquals(2, task.getDynamicObjectCollection("successentryentity").size());
        assertTrue(task.getDynamicObjectCollection("successentryentity").get(0).getString("showvalue").contains("\"1990-05-01\""));
        assertEquals("未找到关键字段值为D09的数据。", task.getDynamicObjectCollection("failentryentity").get(0).getString("failmsg"));
        assertTrue(RecordStore.load("demo_employee", 202L).getString("photo").startsWith("tempfile/"));
    }

    @Test
    public void keyAndShownFieldTwoRelationLevelsDown() throws Exception {
        // employee dept.id <-> demo_dept id, below it demo_dept id <-> demo_position dept.id
        DynamicObject config = RecordStore.load("hrcc_fileimportconfig", 1301L);
        // Adds a second relation level under row 13011 and moves the key and the third shown
        // column onto demo_position. The import must then walk from employee to department to
        // position.
        DynamicObject relRow = config.getDynamicObjectCollection("treeentryentity").addNew();
        relRow.set("id", 13012L);
        relRow.set("pid", 13011L);
        relRow.set("sourcerelfield", "id");
        relRow.set("targetentity", "demo_position");
        relRow.set("targetrelfield", "dept.id");
        config.getDynamicObjectCollection("showfieldentryentity").get(2).set("showcolnumber", "demo_position.name");
        config.getDynamicObjectCollection("showfieldentryentity").get(2).set("showcolentity", "demo_position");
        config.set("keyfields", "demo_position.number");
        RecordStore.save(config);
        // Key P01 is a position. Through the two levels, employee 201 receives E001.jpg, and the
        // shown value carries the position name.
        Path sheet = writeSheet(Files.createTempDirectory("import-levels").resolve("levels.xlsx"), "demo_position.number",
                new String[][]{{"photo", "P01", "emp-photos.zip", "E001.jpg"}});
        DynamicObject task = RecordStore.load("hrcc_fileimporttask", importThroughWizard(FILES.resolve("emp-photos.zip"), sheet));
        assertEquals(1, task.getDynamicObjectCollection("successentryentity").size());
        assertTrue(task.getDynamicObjectCollection("successentryentity").get(0).getString("showvalue").contains("Engineer"));
        assertTrue(RecordStore.load("demo_employee", 201L).getString("photo").startsWith("tempfile/"));
    }

    @Test
    public void deleteFileCreatesDeleteTaskThatRemovesTheFile() throws Exception {
        Object taskId = importThroughWizard(FILES.resolve("emp-photos.zip"), FILES.resolve("mapping-emp-photos.xlsx"));
        FormView page = open("hrcc_fileimporttaskinfo", taskId);
        page.setCurrentRow("successentryentity", 0);
        // deletefile on the current success row opens a new task of type 1. That task completes
        // and empties this employee's photo, while employee 202's photo stays.
        page.invokeOperation("deletefile");
        Object deleteTaskId = lastShownPk(page);
        DynamicObject deleteTask = RecordStore.load("hrcc_fileimporttask", deleteTaskId);
        assertEquals("1", deleteTask.getString("tasktype"));
        assertEquals("2", deleteTask.getString("taskstatus"));
        assertEquals("E001.jpg", deleteTask.getDynamicObjectCollection("successentryentity").get(0).getString("filename"));
        assertEquals("", RecordStore.load("demo_employee", 201L).getString("photo"));
        assertTrue(RecordStore.load("demo_employee", 202L).getString("photo").startsWith("tempfile/"));
    }

    @After
    public void dropTaskFiles() {
        attach("1403", "attachmentmapping", null);
        attach("1403", "attachmentpanelap", null);
    }

    @Test
    public void continueRunsTheRowsNotHandledYet() {
        // Task 1403 gets the sheet and the zip on its wizard panels before continueimport is run
        // and confirmed.
        attach("1403", "attachmentmapping", FILES.resolve("mapping-IMP-0001.xlsx"));
        attach("1403", "attachmentpanelap", FILES.resolve("photos1.zip"));
        FormView page = open("hrcc_fileimporttaskinfo", 1403L);
        page.invokeOperation("continueimport");
        page.answerConfirm(true);
        DynamicObject task = RecordStore.load("hrcc_fileimporttask", 1403L);
        assertEquals("2", task.getString("taskstatus"));
        // one success and one fail row were there; the sheet's three rows are added once
        assertEquals(3, task.getDynamicObjectCollection("successentryentity").size());
        assertEquals(2, task.getDynamicObjectCollection("failentryentity").size());
        assertEquals("E003.jpg", task.getDynamicObjectCollection("failentryentity").get(1).getString("failfilename"));
        // Cache record 1501 now counts this task among its related tasks, for 3 in all.
        assertEquals(3, RecordStore.load("hrcc_fileimportcache", 1501L).getInt("reltaskcount"));
    }

    @Test
    public void rowChecksFailTheRowsOutsideTheSceneSettings() throws Exception {
        // Builds a zip with one entry per check, all under a folder. big.jpg is 3 MB of zero
        // bytes, above the 2 MB limit, and the other entries hold their own names as bytes.
        Path dir = Files.createTempDirectory("import-checks");
        Path zip = dir.resolve("checks.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip.toFile()))) {
            for (String name : new String[]{"E999.jpg", "cv.jpg", "r1.pdf", "r2.pdf", "r3.pdf", "r4.pdf", "big.jpg", "x.jpg"}) {
                out.putNextEntry(new ZipEntry("folder/" + name));
                out.write(name.equals("big.jpg") ? new byte[3 * 1024 * 1024] : name.getBytes("UTF-8"));
                out.closeEntry();
            }
        }
        // Each row aims at one check: unknown key, file missing from the zip, unknown zip, unknown
        // file code, oversize file, wrong format, and a fourth resume beyond the limit of three.
        // r1 to r3 pass, so seven rows fail.
        Path sheet = writeSheet(dir.resolve("checks.xlsx"), new String[][]{
            {"photo", "E999", "checks.zip", "E999.jpg"},
            {"photo", "E002", "checks.zip", "missing.jpg"},
            {"photo", "E002", "other.zip", "x.jpg"},
            {"video", "E002", "checks.zip", "x.jpg"},
            {"photo", "E002", "checks.zip", "big.jpg"},
            {"resume", "E001", "checks.zip", "cv.jpg"},
            {"resume", "E001", "checks.zip", "r1.pdf"},
            {"resume", "E001", "checks.zip", "r2.pdf"},
            {"resume", "E001", "checks.zip", "r3.pdf"},
            {"resume", "E001", "checks.zip", "r4.pdf"}});
        DynamicObject task = RecordStore.load("hrcc_fileimporttask", importThroughWizard(zip, sheet));
        Map<String, String> failMsgs = new HashMap<>();
        for (DynamicObject fail : task.getDynamicObjectCollection("failentryentity")) {
            failMsgs.put(fail.getString("failzipname") + "/" + fail.getString("failfilename"), fail.getString("failmsg"));
        }
        assertEquals(7, failMsgs.size());
        assertEquals("未找到关键字段值为E999的数据。", failMsgs.get("checks.zip/E999.jpg"));
        assertEquals("压缩包checks.zip中未找到附件missing.jpg。", failMsgs.get("checks.zip/missing.jpg"));
        assertEquals("未找到压缩包other.zip。", failMsgs.get("other.zip/x.jpg"));
        assertEquals("未找到唯一性标识码为video的附件配置。", failMsgs.get("checks.zip/x.jpg"));
        assertEquals("附件大小超过2MB。", failMsgs.get("checks.zip/big.jpg"));
        assertEquals("附件格式不符合要求，支持的格式：pdf,docx。", failMsgs.get("checks.zip/cv.jpg"));
        assertEquals("附件数量超过上限3个。", failMsgs.get("checks.zip/r4.pdf"));
        // Only the three accepted resumes reach employee 201, and the task still ends with status
        // 2 despite its failed rows.
        assertEquals(3, ((List<?>) RecordStore.load("demo_employee", 201L).get("resume")).size());
        assertEquals("2", task.getString("taskstatus"));
    }

    @Test
    public void sheetOfAnotherSceneFailsTheTask() throws Exception {
        Path sheet = writeSheet(Files.createTempDirectory("import-other").resolve("other.xlsx"), new String[0][]);
        Workbook workbook = new XSSFWorkbook(new FileInputStream(sheet.toFile()));
        // Rewrites the code cell at row 2, column 0 to another scene, so the import fails the
        // whole task with status 3 and an error log instead of failing single rows.
        workbook.getSheetAt(0).getRow(2).getCell(0).setCellValue("other_scene.specialide");
        try (OutputStream out = new FileOutputStream(sheet.toFile())) {
            workbook.write(out);
        }
        DynamicObject task = RecordStore.load("hrcc_fileimporttask", importThroughWizard(FILES.resolve("emp-photos.zip"), sheet));
        assertEquals("3", task.getString("taskstatus"));
        assertEquals("映射表格与导入场景不符，请下载该场景的模板填写。", task.getString("errorlog"));
    }

    /** Runs the upload wizard on scene 1301 (or the given one) and returns the id of the task page it opens. */
    private static Object importThroughWizard(Path zip, Path sheet) {
        return importThroughWizard(1301L, zip, sheet);
    }

    /**
     * Selects the scene and saves the wizard. It then uploads the zip to the file panel and the
     * sheet to the mapping panel, and starts the import. The last page shown carries the new
     * task's id.
     */
    private static Object importThroughWizard(long sceneId, Path zip, Path sheet) {
        FormView wizard = open("hrcc_fileimporttaskop", null);
        wizard.selectRows(sceneId);
        wizard.invokeOperation("save");
        wizard.upload("attachmentpanelap", zip.getFileName().toString(), zip.toString());
        wizard.upload("attachmentmapping", sheet.getFileName().toString(), sheet.toString());
        assertTrue(wizard.invokeOperation("startimport").isSuccess());
        return lastShownPk(wizard);
    }

    private static Object lastShownPk(FormView view) {
        List<FormShowParameter> shown = view.getShownForms();
        // The last shown form is taken as a bill page, and its pkId is the task id.
        return ((BillShowParameter) shown.get(shown.size() - 1)).getPkId();
    }

    /** Sets the file of a task's wizard panel, as the example host seeds it; null removes it. */
    private static void attach(String pk, String key, Path file) {
        Map<String, Object> row = new HashMap<>();
        // The row's keys are the file name and the absolute path. For null, the row is still
        // built, but an empty list is saved.
        row.put("name", file == null ? null : file.getFileName().toString());
        row.put("relativeUrl", file == null ? null : file.toAbsolutePath().toString());
        AttachmentServiceHelper.saveAttachments("hrcc_fileimporttaskop", pk, key,
                file == null ? Collections.<Map<String, Object>>emptyList() : Collections.singletonList(row));
    }

    private static Path writeSheet(Path path, String[][] dataRows) throws Exception {
        return writeSheet(path, "demo_employee.number", dataRows);
    }

    /**
     * Writes the mapping layout: a title row, a prompt row, and the code row, whose first cell is
     * the scene's specialide code and whose second cell is keyCode. A label row follows, then data
     * rows from row 4.
     */
    private static Path writeSheet(Path path, String keyCode, String[][] dataRows) throws Exception {
        try (Workbook workbook = new XSSFWorkbook(); OutputStream out = new FileOutputStream(path.toFile())) {
            Sheet sheet = workbook.createSheet("scene");
            String[][] head = {{"Employee photos # emp_photo"}, {"prompt"},
                {"emp_photo.specialide", keyCode, "zipname", "filename"}, {"File field", "Number", "Zip file", "File"}};
            // One loop writes both parts: indexes below head.length read head, and later ones read
            // dataRows shifted down by the four head rows.
            for (int index = 0; index < head.length + dataRows.length; index++) {
                String[] cells = index < head.length ? head[index] : dataRows[index - head.length];
                Row row = sheet.createRow(index);
                for (int col = 0; col < cells.length; col++) {
                    row.createCell(col).setCellValue(cells[col]);
                }
            }
            workbook.write(out);
        }
        return path;
    }
}
