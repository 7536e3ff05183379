/*
 * Steps through the two-step upload wizard. The first step picks a scene, and the save operation
 * acts as the next-step button. The second step takes zip files and one mapping sheet, then starts
 * the import, downloads a template, goes back, or closes. Uploads and removals on both attachment
 * panels keep a JSON list of files in the page cache under allZipFileInfoList. Start import hands
 * that list and the scene to the operation option. For checks on those options, record() adds an
 * extra form plug-in to the view after the page has opened. The last test opens the template
 * download and checks its header, prompt, code row, name row and column formats cell by cell.
 */
package kd.hdtc.hrcc.formplugin.web.fileimport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.store.RecordStore;
import kd.hdtc.hrcc.formplugin.web.PageTestBase;
import kd.hr.hbp.common.util.HRDateTimeUtils;

public class FileImportUploadFileEditPluginTest extends PageTestBase {
    private static final String FORM = "hrcc_fileimporttaskop";
    /**
     * Sample files in the repository. The template and file-list tests refer to the zip and sheet
     * names inside them.
     */
    private static final String ZIP1 = "example/data/files/photos1.zip";
    private static final String ZIP3 = "example/data/files/photos3.zip";
    private static final String MAPPING = "example/data/files/mapping-IMP-0001.xlsx";

    /** Keeps the option of each operation the page ran, as the page's plug-in left it. */
    public static class OptionRecorder extends AbstractFormPlugin {
        /**
         * Option per operation key; when an operation runs again, its entry is replaced.
         */
        final Map<String, OperateOption> options = new HashMap<>();

        @Override
        public void beforeDoOperation(BeforeDoOperationEventArgs e) {
            // The event source is the operation being run, so its key and option can be read
            // before it executes.
            AbstractOperate op = (AbstractOperate) e.getSource();
            options.put(op.getOperateKey(), op.getOption());
        }
    }

    @SuppressWarnings("unchecked")
    private static OptionRecorder record(FormView view) throws Exception {
        // The view keeps its plug-ins in a private list, so reflection is the only way to add the
        // recorder to a view that is already open.
        Field f = FormView.class.getDeclaredField("plugins");
        f.setAccessible(true);
        OptionRecorder recorder = new OptionRecorder();
        ((List<IFormPlugin>) f.get(view)).add(recorder);
        return recorder;
    }

    /**
     * Opens a new page, selects the scene row whose id is the given string, and runs save to move
     * to the second step. Nothing is stored by that step.
     */
    private static FormView secondStep(String scene) {
        FormView view = open(FORM, null);
        view.selectRows(Long.valueOf(scene));
        view.invokeOperation("save");
        return view;
    }

    private static String tab(FormView view) {
        return ((Tab) view.getControl("tabap")).getCurrentTab();
    }

    private static JSONArray cachedFiles(FormView view) {
        // Reads the file list the page keeps in its cache. It returns null when the cache holds
        // none, for example after the panels are cleared.
        String s = view.getPageCache().get("allZipFileInfoList");
        return s == null ? null : JSONArray.parseArray(s);
    }

    @Test
    public void startImportSavesTaskClosesAndOpensTaskPage() throws Exception {
        FormView view = secondStep("1301");
        OptionRecorder recorder = record(view);
        // One zip and one mapping sheet are the least that start import accepts.
        view.upload("attachmentpanelap", "photos1.zip", ZIP1);
        view.upload("attachmentmapping", "mapping-IMP-0001.xlsx", MAPPING);
        view.invokeOperation("startimport");

        // A successful start closes the wizard, stores the task and opens the task detail page on
        // the same primary key.
        assertTrue(view.isClosed());
        Object pk = view.getModel().getDataEntity().getPkValue();
        DynamicObject task = RecordStore.load("hrcc_fileimporttask", pk);
        assertNotNull(task);
        // The task number starts with "FI-", and the task name is set to the same value.
        assertTrue(task.getString("number").startsWith("FI-"));
        assertEquals(task.getString("number"), task.getString("name"));
        // The last shown form is checked, because the detail page is opened as the final step of
        // the start.
        BaseShowParameter shown = (BaseShowParameter) view.getShownForms().get(view.getShownForms().size() - 1);
        assertEquals("hrcc_fileimporttaskinfo", shown.getFormId());
        assertEquals(String.valueOf(pk), String.valueOf(shown.getPkId()));

        OperateOption start = recorder.options.get("startimport");
        assertEquals("1301", start.getVariableValue("selectscene"));
        // The option holds the scene id and both cached files. The save option also recorded the
        // scene number of scene 1301.
        assertEquals(2, JSONArray.parseArray(start.getVariableValue("allZipFileInfoList")).size());
        assertEquals("emp_photo", recorder.options.get("save").getVariableValue("configscenenumber"));
    }

    @Test
    public void nextStepNeedsSceneAndShowsItsPromptWithoutStoring() {
        FormView view = open(FORM, null);
        // On open, the wizard header is disabled, and the back and start buttons are hidden until
        // a scene is chosen.
        assertFalse(view.isEnabled("wizardap"));
        assertFalse(view.isVisible("prestepbutton"));
        assertFalse(view.isVisible("startimport"));

        // Without a selected scene, the next step fails with an error and stays on the first tab.
        view.invokeOperation("save");
        assertEquals("error: 请选择场景配置。", lastNotification(view));
        assertEquals("firststep", tab(view));

        view.selectRows(1301L);
        view.invokeOperation("save");
        assertEquals("secondstep", tab(view));
        // The second step shows the scene's own prompt text in labelap.
        assertTrue(((Label) view.getControl("labelap")).getText().startsWith("1. Put one folder"));
        assertTrue(view.isVisible("prestepbutton") && view.isVisible("startimport") && view.isVisible("close"));
        assertFalse(view.isVisible("nextstepbutton"));
        // Moving to the second step does not store a task record yet.
        assertNull(RecordStore.load("hrcc_fileimporttask", view.getModel().getDataEntity().getPkValue()));
    }

    @Test
    public void startImportNeedsZipAndMappingSheet() {
        FormView view = secondStep("1301");
        // Start import needs both a zip and a mapping sheet. Any upload missing one of them gives
        // the same error.
        view.invokeOperation("startimport");
        assertEquals("error: 请上传zip格式压缩包及映射表格。", lastNotification(view));
        view.upload("attachmentpanelap", "photos1.zip", ZIP1);
        view.invokeOperation("startimport");
        assertFalse(view.isClosed());
        // Clearing the notifications ensures the error checked below comes from the attempt with
        // only the sheet, not from an earlier attempt.
        view.getNotifications().clear();
        view.removeFile("attachmentpanelap", "photos1.zip");
        view.upload("attachmentmapping", "mapping-IMP-0001.xlsx", MAPPING);
        view.invokeOperation("startimport");
        assertEquals("error: 请上传zip格式压缩包及映射表格。", lastNotification(view));
        assertFalse(view.isClosed());
        assertNull(RecordStore.load("hrcc_fileimporttask", view.getModel().getDataEntity().getPkValue()));
    }

    @Test
    public void cachedFileListFollowsBothPanels() {
        FormView view = secondStep("1301");
        view.upload("attachmentpanelap", "photos1.zip", ZIP1);
        view.upload("attachmentpanelap", "photos3.zip", ZIP3);
        view.upload("attachmentmapping", "mapping-IMP-0001.xlsx", MAPPING);
        // After photos3.zip is removed, the list holds two entries: the mapping sheet first, then
        // photos1.zip. Each entry has a name, a type, a url and a file uid.
        view.removeFile("attachmentpanelap", "photos3.zip");
        JSONArray files = cachedFiles(view);
        assertEquals(2, files.size());
        JSONObject sheet = files.getJSONObject(0);
        assertEquals("mapping-IMP-0001.xlsx", sheet.getString("fileName"));
        assertEquals("excel", sheet.getString("fileType"));
        assertNotNull(sheet.getString("url"));
        assertNotNull(sheet.getString("fileUid"));
        assertEquals("photos1.zip", files.getJSONObject(1).getString("fileName"));
        assertEquals("zip", files.getJSONObject(1).getString("fileType"));
    }

    @Test
    public void previousStepAfterChangesAsksAndYesClearsBothPanels() {
        FormView view = secondStep("1301");
        view.upload("attachmentpanelap", "photos1.zip", ZIP1);
        view.upload("attachmentmapping", "mapping-IMP-0001.xlsx", MAPPING);
        // Going back after uploads asks first. The confirm's callback id is the button key, and
        // answering no keeps the second step.
        view.invokeOperation("prestep");
        assertEquals("prestepbutton", view.getLastConfirm().callBackId);
        view.answerConfirm(false);
        assertEquals("secondstep", tab(view));

        view.invokeOperation("prestep");
        // Answering yes empties both panels and the cached list, and restores the first step's
        // buttons.
        view.answerConfirm(true);
        assertEquals("firststep", tab(view));
        assertTrue(((AttachmentPanel) view.getControl("attachmentpanelap")).getAttachmentData().isEmpty());
        assertTrue(((AttachmentPanel) view.getControl("attachmentmapping")).getAttachmentData().isEmpty());
        assertNull(cachedFiles(view));
        assertFalse(view.isVisible("prestepbutton") || view.isVisible("startimport"));
        assertTrue(view.isVisible("nextstepbutton"));

        // the cleared zips no longer count: a mapping sheet alone cannot start the import
        view.invokeOperation("save");
        view.upload("attachmentmapping", "mapping-IMP-0001.xlsx", MAPPING);
        view.invokeOperation("startimport");
        assertEquals("error: 请上传zip格式压缩包及映射表格。", lastNotification(view));
        assertFalse(view.isClosed());

        // without changes the step back is immediate
        FormView clean = secondStep("1301");
        // With nothing uploaded, going back happens at once without a confirm.
        clean.invokeOperation("prestep");
        assertNull(clean.getLastConfirm());
        assertEquals("firststep", tab(clean));
    }

    @Test
    public void closePageAfterChangesAsksAndYesDeletesTaskAndCloses() {
        FormView view = secondStep("1301");
        Object pk = view.getModel().getDataEntity().getPkValue();
        // Saving the task first lets the test check that closing with yes deletes the stored
        // record.
        RecordStore.save(view.getModel().getDataEntity());
        view.upload("attachmentpanelap", "photos1.zip", ZIP1);
        view.invokeOperation("closepage");
        assertEquals("closepage", view.getLastConfirm().callBackId);
        // Answering no keeps the page open; answering yes deletes the task by primary key and
        // closes the page.
        view.answerConfirm(false);
        assertFalse(view.isClosed());
        view.invokeOperation("closepage");
        view.answerConfirm(true);
        assertTrue(view.isClosed());
        assertNull(RecordStore.load("hrcc_fileimporttask", pk));

        FormView clean = open(FORM, null);
        // A page with no changes closes at once without asking.
        clean.invokeOperation("closepage");
        assertTrue(clean.isClosed());
    }

    @Test
    public void templateHasSceneHeaderPromptCodesAndNames() throws Exception {
        FormView view = secondStep("18001");
        // The template button runs this operation, and the file is fetched through the temp file
        // cache.
        view.invokeOperation("donothing_tempdownload");
        String url = view.getDownloads().get(0);
        assertTrue(CacheFactory.getCommonCacheFactory().getTempFileCache().getLocalPath(url)
                .endsWith("Employee files by birthday-模板.xlsx"));
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
             XSSFWorkbook wb = new XSSFWorkbook(in)) {
            Sheet sheet = wb.getSheetAt(0);
            // The header cell joins the scene name and scene number with " # " and carries a cell
            // comment.
            assertEquals("Employee files by birthday # emp_dated", sheet.getRow(0).getCell(0).getStringCellValue());
            assertNotNull(sheet.getRow(0).getCell(0).getCellComment());
            // The prompt row is in red font.
            assertEquals("Fill in one row per file.", sheet.getRow(1).getCell(0).getStringCellValue());
            assertEquals(IndexedColors.RED.getIndex(), ((XSSFCellStyle) sheet.getRow(1).getCell(0).getCellStyle()).getFont().getColor());
            // the key field of the missing entity demo_gone gets no column
            String[] codes = {"emp_dated.specialide", "demo_employee.number", "demo_employee.birthday", "zipname", "filename"};
            String[] names = {"Employee files by birthday.导入区域唯一性标识码", "Number", "Birthday", "压缩包名称", "附件名称"};
            Row codeRow = sheet.getRow(2);
            Row nameRow = sheet.getRow(3);
            // The code row has exactly five cells, so no column was added for the missing entity
            // demo_gone.
            assertEquals(codes.length, codeRow.getLastCellNum());
            for (int i = 0; i < codes.length; i++) {
                assertEquals(codes[i], codeRow.getCell(i).getStringCellValue());
                assertEquals(names[i], nameRow.getCell(i).getStringCellValue());
                // Every name cell is filled solid with 25 percent grey.
                assertEquals(FillPatternType.SOLID_FOREGROUND, nameRow.getCell(i).getCellStyle().getFillPattern());
                assertEquals(IndexedColors.GREY_25_PERCENT.getIndex(), nameRow.getCell(i).getCellStyle().getFillForegroundColor());
                String format = sheet.getColumnStyle(i).getDataFormatString();
                // Only column 2, the birthday, uses the user's date pattern. Every other column is
                // formatted as text ("@"), and the date column's name cell also gets a comment.
                assertEquals(i == 2 ? HRDateTimeUtils.getUserSettingFormat().toPattern() : "@", format);
            }
            assertNotNull(nameRow.getCell(2).getCellComment());
        }
    }
}
