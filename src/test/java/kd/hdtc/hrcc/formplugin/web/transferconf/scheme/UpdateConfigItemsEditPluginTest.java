/*
 * Exercises the config item page "hrcc_configitems" on records 1201 and 1202 from the test data.
 * One test follows a stored item from view into modify, edits its relation tree, saves it and
 * reopens it to check that the rows were kept and which cells are enabled. The other checks a
 * preset item: the modify button is hidden, its keys are locked, and the first plugin marks a save
 * as a page save.
 */
package kd.hdtc.hrcc.formplugin.web.transferconf.scheme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.hdtc.hrcc.formplugin.web.PageTestBase;

public class UpdateConfigItemsEditPluginTest extends PageTestBase {

    @Test
    public void storedItemOpensInViewAndModifyEditsItsRelationTree() {
        // Although status EDIT is passed, the stored item opens in VIEW, with insertentry hidden
        // and bar_modify shown.
        FormView view = open("hrcc_configitems", 1201L, "status", "EDIT");
        assertEquals(OperationStatus.VIEW, view.getStatus());
        assertFalse(view.isVisible("insertentry"));
        assertTrue(view.isVisible("bar_modify"));
        assertEquals(1, view.getModel().getEntryEntity("treeentryentity").size());
        // On load, the combos of the stored row are filled, so their first items are the saved
        // values.
        assertEquals("dept", view.getComboItems("sourcerelfield").get(0).getValue());
        assertEquals("number", view.getComboItems("relkeyfields").get(0).getValue());

        view.invokeOperation("modify");
        assertTrue(view.isVisible("insertentry"));
        // insertentry adds a row after the current row 0, taking row 0's target, demo_dept, as its
        // source entity.
        view.setCurrentRow("treeentryentity", 0);
        view.invokeOperation("insertentry");
        DynamicObjectCollection tree = view.getModel().getEntryEntity("treeentryentity");
        assertEquals(2, tree.size());
        assertEquals("demo_dept", tree.get(1).getString("sourceentity.number"));
        assertTrue(view.invokeOperation("save").isSuccess());

        // Reopening shows the two saved rows, so the inserted row was saved.
        FormView again = open("hrcc_configitems", 1201L);
        assertEquals(2, again.getModel().getEntryEntity("treeentryentity").size());
        again.invokeOperation("modify");
        // The earlier row's target entity is disabled and the last row's is enabled.
        assertFalse(again.isEnabled("targetentity", 0));
        assertTrue(again.isEnabled("targetentity", 1));
        again.setCurrentRow("treeentryentity", 0);
        // Unlike insertentry, newentry gives the new row the item's own entity, demo_employee, as
        // its source, even with row 0 current.
        again.invokeOperation("newentry");
        assertEquals("demo_employee", again.getModel().getEntryEntity("treeentryentity").get(2).getString("sourceentity.number"));
    }

    @Test
    public void presetItemHidesModifyAndLocksItsKeysAndSaveIsMarkedAsPageSave() {
        // Preset record 1202 hides bar_modify; invoking modify directly still leaves confignumber
        // and keyfields disabled.
        FormView view = open("hrcc_configitems", 1202L);
        assertFalse(view.isVisible("bar_modify"));
        view.invokeOperation("modify");
        assertFalse(view.isEnabled("confignumber"));
        assertFalse(view.isEnabled("keyfields"));

        // Calls the first plugin's beforeDoOperation directly with a bare save operation, and
        // checks that it sets the option variable ispagesave to "true".
        DefaultEntityOperate save = new DefaultEntityOperate("save");
        ((IFormPlugin) view.getPlugins().get(0)).beforeDoOperation(new BeforeDoOperationEventArgs(save, null));
        assertEquals("true", save.getOption().getVariableValue("ispagesave"));
    }
}
