/*
 * Checks the batch filter dialog that writes one filter setup into several setting items at once.
 * Update is refused while the filter entry grid is empty; with one row it stores a configuration
 * in each item that keeps that item's own entity as billFormId.
 */
package kd.hdtc.hrcc.formplugin.web.setcenter.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.mvc.form.FormView;
import kd.bos.orm.store.RecordStore;
import kd.hdtc.hrcc.formplugin.web.PageTestBase;

public class BuildSetFilterParamEditPluginTest extends PageTestBase {

    @Test
    public void updateNeedsRowsThenWritesSameFiltersToEachItem() {
        FormView view = open("hrcc_buildsetfilterparam", null);
        view.setValue("setitems", new Object[]{1101L, 1102L, 1103L});
        // With items chosen but no filter rows, update fails with an error and item 1102's stored
        // configuration stays an empty string.
        assertFalse(view.invokeOperation("update").isSuccess());
        assertTrue(lastNotification(view).startsWith("error"));
        assertEquals("", RecordStore.load("hrcc_setitem", 1102L).getString("filterconfig"));

        view.invokeOperation("newentry");
        view.setValue("filterfield", "number", 0);
        view.setValue("filtervalue", "D01", 0);
        view.invokeOperation("update");
        assertTrue(lastNotification(view).startsWith("success"));
        String[] entities = {"demo_dept", "demo_employee", "demo_position"};
        // Items 1101 to 1103 have consecutive ids, so 1101L + i walks them in the same order as
        // the expected entity numbers.
        for (int i = 0; i < 3; i++) {
            JSONObject json = JSON.parseObject(RecordStore.load("hrcc_setitem", 1101L + i).getString("filterconfig"));
            assertEquals(entities[i], json.getString("billFormId"));
            assertEquals("D01", json.getJSONArray("filterParamList").getJSONObject(0).getString("filterValue"));
        }
    }
}
