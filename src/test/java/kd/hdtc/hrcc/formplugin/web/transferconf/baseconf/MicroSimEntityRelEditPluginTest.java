/*
 * Checks the micro-service entity relation form. Saving fills the display names of the entity, the
 * field and the referenced base entity, an unknown referenced entity blocks saving with an error,
 * and the field combo is rebuilt from the chosen entity. The combo helper is shared with the key
 * field test.
 */
package kd.hdtc.hrcc.formplugin.web.transferconf.baseconf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.mvc.form.FormView;
import kd.hdtc.hrcc.formplugin.web.PageTestBase;

public class MicroSimEntityRelEditPluginTest extends PageTestBase {

    /**
     * Returns the combo's item values in display order.
     */
    static List<String> items(FormView view, String key) {
        return view.getComboItems(key).stream().map(i -> i.getValue()).collect(Collectors.toList());
    }

    @Test
    public void saveFillsNamesFromMetadata() {
        FormView view = open("hrcc_microsimentityrel", null);
        view.setValue("bizentity", "demo_employee");
        view.setValue("fieldnumber", "number");
        view.setValue("relbaseentitynum", "demo_dept");
        view.invokeOperation("save");
        assertEquals("Employee", view.getModel().getValue("name"));
        assertEquals("number", view.getModel().getValue("fieldname"));
        assertEquals("Department", view.getModel().getValue("relbaseentityname"));
        // Changing only the referenced entity leaves the field name as number.
        view.setValue("relbaseentitynum", "demo_contract");
        view.invokeOperation("save");
        assertEquals("number", view.getModel().getValue("fieldname"));
    }

    @Test
    public void unknownReferencedEntityGivesErrorAndFillsNothing() {
        FormView view = open("hrcc_microsimentityrel", null);
        view.setValue("bizentity", "demo_employee");
        // An unknown referenced entity fails the save and name stays an empty string, so no name
        // is filled before the check.
        view.setValue("relbaseentitynum", "demo_nothing");
        assertFalse(view.invokeOperation("save").isSuccess());
        assertTrue(lastNotification(view).startsWith("error: 引用基础资料不存在"));
        assertEquals("", view.getModel().getValue("name"));
    }

    @Test
    public void fieldComboKeepsEntriesAndAliasedTextLongAndBigint() {
        // For record 22001, header fields come first, then entry and nested entry fields written
        // as dot paths.
        FormView view = open("hrcc_microsimentityrel", 22001L);
        assertEquals(Arrays.asList("number", "signcount", "serialno", "termentry.termno", "termentry.clauseentry.content"),
                items(view, "fieldnumber"));
        view.invokeOperation("modify");
        view.setValue("fieldnumber", "signcount");
        // Switching entity in modify mode rebuilds the combo and copies the entity number into
        // number.
        view.setValue("bizentity", "demo_dept");
        assertEquals(Arrays.asList("number", "name"), items(view, "fieldnumber"));
        assertEquals("demo_dept", view.getModel().getValue("number"));
        // Clearing the entity empties the combo and resets the selected field to null.
        view.setValue("bizentity", null);
        assertTrue(items(view, "fieldnumber").isEmpty());
        assertNull(view.getModel().getValue("fieldnumber"));
    }
}
