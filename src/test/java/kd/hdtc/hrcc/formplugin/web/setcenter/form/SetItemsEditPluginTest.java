/*
 * Exercises the setting item form, where picking a business entity derives number, name, config
 * type, group and key fields and locks some of them depending on the entity. Changing an entity
 * that is already set asks for confirmation under the bizentity callback id, and the answer either
 * restores the old entity or derives everything again. The filter button opens the filter dialog
 * modally and writes its returned string into filterconfig, but only once an entity is set.
 */
package kd.hdtc.hrcc.formplugin.web.setcenter.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.mvc.form.FormView;
import kd.hdtc.hrcc.formplugin.web.PageTestBase;

public class SetItemsEditPluginTest extends PageTestBase {

    private static DynamicObject data(FormView view) {
        return view.getModel().getDataEntity();
    }

    @Test
    public void baseEntityOfPresetConfigItemFillsLockedFieldsAndFilterDialogWritesBack() {
        FormView view = open("hrcc_setitem", null);
        // demo_dept yields config type 1 with a preset group and key field, so group, key fields,
        // attachment and full-history flags are locked while transfer stays editable.
        view.setValue("bizentity", "demo_dept");
        assertEquals("demo_dept", data(view).getString("number"));
        assertEquals("Department", data(view).getString("name"));
        assertEquals("1", data(view).getString("configtype"));
        assertTrue(view.isEnabled("istransfer"));
        assertEquals("hrcc_bos_item", data(view).getString("confitemgroup.number"));
        assertEquals("number", data(view).getString("keyfields"));
        for (String key : new String[]{"confitemgroup", "keyfields", "supportattach", "needallhis"}) {
            assertFalse(key, view.isEnabled(key));
        }

        // The dialog receives the entity's name and the item number taken from the fields filled
        // above.
        view.click("filterconfig");
        FormShowParameter p = view.getShownForms().get(0);
        assertEquals("hrcc_buildsetfilter", p.getFormId());
        assertEquals(ShowType.Modal, p.getOpenStyle().getShowType());
        assertEquals("Department", p.getCustomParam("bizEntityName"));
        assertEquals("demo_dept", p.getCustomParam("itemNumber"));
        // Whatever string the dialog returns is stored unchanged in filterconfig.
        view.closeChild("{\"billFormId\":\"demo_dept\"}");
        assertEquals("{\"billFormId\":\"demo_dept\"}", data(view).getString("filterconfig"));
    }

    @Test
    public void changingEntityAsksThenRestoresOrRederives() {
        FormView view = open("hrcc_setitem", null);
        // For demo_position the group stays editable, history mode is switched on and attachment
        // support is still locked.
        view.setValue("bizentity", "demo_position");
        assertTrue(view.isEnabled("confitemgroup"));
        assertEquals("number", data(view).getString("keyfields"));
        assertTrue(data(view).getBoolean("ishismod"));
        assertFalse(view.isEnabled("supportattach"));

        // A second entity change is not applied at once; it raises a confirm and waits for the
        // answer.
        view.setValue("bizentity", "demo_employee");
        assertEquals("bizentity", view.getLastConfirm().getCallBackId());
        // Declining puts back the previous entity and its derived config type.
        view.answerConfirm(false);
        assertEquals("demo_position", data(view).getString("bizentity.id"));
        assertEquals("1", data(view).getString("configtype"));

        view.setValue("bizentity", "demo_employee");
        // Accepting re-derives from demo_employee: type 4, transfer cleared and locked, and the
        // group emptied.
        view.answerConfirm(true);
        assertEquals("demo_employee", data(view).getString("number"));
        assertEquals("4", data(view).getString("configtype"));
        assertFalse(data(view).getBoolean("istransfer"));
        assertFalse(view.isEnabled("istransfer"));
        assertNull(data(view).get("confitemgroup"));
    }

    @Test
    public void filterButtonWithoutEntityShowsError() {
        FormView view = open("hrcc_setitem", null);
        // Without an entity the button only reports an error and opens no dialog.
        view.click("filterconfig");
        assertTrue(lastNotification(view).startsWith("error"));
        assertTrue(view.getShownForms().isEmpty());
    }
}
