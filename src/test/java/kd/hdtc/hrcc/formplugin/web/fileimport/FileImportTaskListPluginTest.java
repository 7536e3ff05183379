/*
 * Checks the task board list page, which renders tasks in a custom table control. The test sends
 * that control's custom events: page changes, detail opening, task continuation and quick-filter
 * configuration. After each event it reads back the data map the page pushed to the control. The
 * map holds the page size, current page, total pages, the lookup maps for status and type names,
 * and the showData beans. Filters set by changConfig stay in effect through the refresh button and
 * the countdown ticks.
 */
package kd.hdtc.hrcc.formplugin.web.fileimport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CountDown;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.store.RecordStore;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportTaskBean;
import kd.hdtc.hrcc.common.enums.FileImportTaskDealStatusEnum;
import kd.hdtc.hrcc.common.enums.FileImportTaskTypeEnum;
import kd.hdtc.hrcc.formplugin.web.PageTestBase;

public class FileImportTaskListPluginTest extends PageTestBase {

    /**
     * Key of the custom table control; every event and every data read in these tests goes through
     * it.
     */
    private static final String TABLE = "hrccfileimporttasktable";

    @SuppressWarnings("unchecked")
    private static Map<String, Object> data(FormView view) {
        // Returns the data last pushed to the custom control, read as a map of named values.
        return (Map<String, Object>) ((CustomControl) view.getControl(TABLE)).getData();
    }

    @SuppressWarnings("unchecked")
    private static List<String> ids(FormView view) {
        List<String> ids = new ArrayList<>();
        // Collects the ids of the showData beans in display order. Tests compare these ids with
        // task primary keys written as strings.
        for (FileImportTaskBean bean : (List<FileImportTaskBean>) data(view).get("showData")) {
            ids.add(bean.getId());
        }
        return ids;
    }

    /**
     * Reads the stored status of a task, so checks see saved changes rather than page state.
     */
    private static String status(long taskId) {
        return RecordStore.load("hrcc_fileimporttask", taskId).getString("taskstatus");
    }

    @Test
    public void boardShowsPagesOpensDetailAndContinuesTasks() {
        List<DynamicObject> all = RecordStore.query("hrcc_fileimporttask");
        List<Long> sorted = new ArrayList<>();
        for (DynamicObject task : all) {
            sorted.add(task.getLong("id"));
        }
        // Sorts the ids largest first. The page assertions below expect this order.
        sorted.sort((a, b) -> Long.compare(b, a));
        FormView view = open("hrcc_fileimporttasklist", null);
        Map<String, Object> first = data(view);
        assertEquals(1, first.get("currentPage"));
        assertEquals(20, first.get("pageSize"));
        // This is ceiling division by the page size of 20. For example, 21 tasks give (21 + 19) /
        // 20 = 2 pages.
        assertEquals((all.size() + 19) / 20, first.get("totalPage"));
        assertEquals(Math.min(all.size(), 20), ids(view).size());
        // The status and type maps let the table turn codes into names: status "2" is the
        // completed name, and type "1" is the delete name.
        assertEquals(FileImportTaskDealStatusEnum.COMPLETE.getName(), ((Map<?, ?>) first.get("taskStatusName")).get("2"));
        assertEquals(FileImportTaskTypeEnum.DELETE.getName(), ((Map<?, ?>) first.get("taskType")).get("1"));
        CountDown countDown = view.getControl("countdownap");
        // The countdown starts at 10 and is running as soon as the page opens, so the board
        // refreshes by itself.
        assertEquals(10, countDown.getDuration());
        assertTrue(countDown.isRunning());

        // With a page size of 1, the total page count equals the task count. Page 2 shows exactly
        // the task with the second-largest id.
        view.customEvent(TABLE, "changePageInfo", "{\"currentPage\":2,\"pageSize\":1}");
        assertEquals(2, data(view).get("currentPage"));
        assertEquals(all.size(), data(view).get("totalPage"));
        assertEquals(String.valueOf(sorted.get(1)), ids(view).get(0));
        assertEquals(1, ids(view).size());

        // The event payload is the task id. The detail page opens with that id as its primary key.
        view.customEvent(TABLE, "showDetail", "1401");
        BillShowParameter shown = (BillShowParameter) view.getShownForms().get(0);
        assertEquals("hrcc_fileimporttaskinfo", shown.getFormId());
        assertEquals("1401", String.valueOf(shown.getPkId()));

        view.customEvent(TABLE, "continueTask", "1403");
        // The confirm carries the task id as its custom value, so the answer knows which task to
        // continue.
        assertEquals("1403", view.getLastConfirm().getCustomValue());
        // Answering no leaves the stored status at "4".
        view.answerConfirm(false);
        assertEquals("4", status(1403L));
        view.customEvent(TABLE, "continueTask", "1403");
        view.drainLog();
        view.answerConfirm(true);
        // Answering yes changes the status and pushes fresh data to the table.
        assertFalse("4".equals(status(1403L)));
        assertTrue(view.drainLog().stream().anyMatch(l -> l.startsWith("custom " + TABLE)));
    }

    @Test
    public void quickFilterBuildsLikeInAndEqualConditionsAndGoesBackToPageOne() {
        FormView view = open("hrcc_fileimporttasklist", null);
        // Moves to page 2 first, so the check below proves that a filter change goes back to page
        // one.
        view.customEvent(TABLE, "changePageInfo", "{\"currentPage\":2,\"pageSize\":20}");
        view.customEvent(TABLE, "changConfig", "[{\"code\":\"configName\",\"filterCondition\":\"c\",\"filter\":[\"photos\"]}]");
        assertEquals(1, data(view).get("currentPage"));
        // The "c" condition on configName matches part of the name, so "photos" finds all four
        // tasks from 1401 to 1404.
        assertTrue(ids(view).containsAll(Arrays.asList("1401", "1402", "1403", "1404")));
        view.customEvent(TABLE, "changConfig", "[{\"code\":\"configName\",\"filterCondition\":\"c\",\"filter\":[\"no such scene\"]}]");
        assertTrue(ids(view).isEmpty());

        // like values are OR'ed, other conditions AND'ed
        view.customEvent(TABLE, "changConfig", "[{\"code\":\"taskNumber\",\"filterCondition\":\"c\",\"filter\":[\"IMP-0001\",\"DEL-0001\"]}]");
        List<String> ids = ids(view);
        assertTrue(ids.contains("1401") && ids.contains("1404") && !ids.contains("1402") && !ids.contains("1403"));
        // Different conditions are AND'ed. "IMP-000" matches tasks 1401 to 1403, and the status
        // set {2, 4} narrows these to 1401 and 1403.
        view.customEvent(TABLE, "changConfig", "[{\"code\":\"taskNumber\",\"filterCondition\":\"c\",\"filter\":[\"IMP-000\"]},"
                + "{\"code\":\"taskStatusName\",\"filterCondition\":\"in\",\"filter\":[\"2\",\"4\"]}]");
        ids = ids(view);
        assertTrue(ids.contains("1401") && ids.contains("1403") && !ids.contains("1402") && !ids.contains("1404"));
        // "eq" needs an exact status code. Status "1" keeps 1402 and drops the tasks in status 2
        // or 4.
        view.customEvent(TABLE, "changConfig", "[{\"code\":\"taskStatusName\",\"filterCondition\":\"eq\",\"filter\":[\"1\"]}]");
        ids = ids(view);
        assertTrue(ids.contains("1402") && !ids.contains("1401") && !ids.contains("1403"));
        // The "null" condition takes no values and keeps tasks without a failure reason, here 1402
        // and 1404.
        view.customEvent(TABLE, "changConfig", "[{\"code\":\"failureReason\",\"filterCondition\":\"null\",\"filter\":[]}]");
        ids = ids(view);
        assertTrue(ids.contains("1402") && ids.contains("1404") && !ids.contains("1401") && !ids.contains("1403"));

        // the filter stays for the refresh button and the countdown
        view.click("refresh");
        assertEquals(ids, ids(view));
        view.tickCountDown("countdownap");
        assertEquals(ids, ids(view));
        assertEquals(10, ((CountDown) view.getControl("countdownap")).getDuration());
        assertTrue(((CountDown) view.getControl("countdownap")).isRunning());
    }
}
