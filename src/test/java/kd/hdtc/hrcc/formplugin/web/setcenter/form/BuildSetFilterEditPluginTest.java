/*
 * Round-trips the filter-building dialog. Custom parameters fill its name and entity fields and
 * bind the filter grid to the entity, and saving returns a JSON open parameter as the dialog's
 * result. Feeding that JSON back in as filterconfig must restore the same grid condition and
 * produce identical output on the next save.
 */
package kd.hdtc.hrcc.formplugin.web.setcenter.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.control.FilterGrid;
import kd.bos.mvc.form.FormView;
import kd.hdtc.hrcc.formplugin.web.PageTestBase;

public class BuildSetFilterEditPluginTest extends PageTestBase {

    /**
     * Opens the dialog with fixed item and entity parameters; only the stored filter configuration
     * varies, and null stands for a first edit.
     */
    private static FormView openFilter(String filterConfig) {
        return open("hrcc_buildsetfilter", null, "itemName", "Departments", "itemNumber", "demo_dept",
                "bizEntityName", "Department", "bizEntityNumber", "demo_dept", "filterconfig", filterConfig);
    }

    /**
     * Reads the condition text currently held in the filter grid's state.
     */
    private static String condition(FormView view) {
        return view.<FilterGrid>getControl("filtergridap").getFilterGridState().getFilterCondition().getFilter();
    }

    @Test
    public void saveReturnsOpenParamAndReopeningRestoresCondition() {
        FormView view = openFilter(null);
        assertEquals("Departments", view.getModel().getValue("name"));
        assertEquals("Department", view.getModel().getValue("bizentity"));
        assertEquals("demo_dept", view.<FilterGrid>getControl("filtergridap").getEntityNumber());
        view.setValue("filtergridap", "number = 'D01'");
        view.invokeOperation("save");

        String returned = (String) view.getReturnData();
        JSONObject json = JSON.parseObject(returned);
        assertEquals("MainNewTabPage", json.getString("showType"));
        assertEquals("list", json.getString("openType"));
        assertEquals("demo_dept", json.getString("billFormId"));
        // Only a grid condition is set here, so the separate filter parameter list stays empty.
        assertTrue(json.getJSONArray("filterParamList").isEmpty());

        // The earlier result is passed back in as filterconfig, as the setting item form does when
        // the dialog is reopened.
        FormView again = openFilter(returned);
        assertEquals("number = 'D01'", condition(again));
        again.invokeOperation("save");
        // Saving unchanged must give exactly the same string, so the serialised form has to be
        // stable across a round trip.
        assertEquals(returned, again.getReturnData());
    }
}
