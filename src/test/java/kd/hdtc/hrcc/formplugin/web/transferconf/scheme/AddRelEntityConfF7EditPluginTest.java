/*
 * Exercises the relation-entity dialog "hrcc_addrelentityconff7", opened through PageTestBase.open
 * with entitynumber demo_employee, so the first row of treeentryentity always starts with
 * demo_employee as its source entity. Each test opens a fresh dialog and drives it with setValue,
 * invokeOperation and close, then checks the row data, the messages and the return data. The fill
 * helper puts a row into the state that confirm and insertentry accept.
 */
package kd.hdtc.hrcc.formplugin.web.transferconf.scheme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.form.FormView;
import kd.hdtc.hrcc.formplugin.web.PageTestBase;

public class AddRelEntityConfF7EditPluginTest extends PageTestBase {

    /**
     * Sets the three relation values a row must have; its target entity, demo_dept, becomes the
     * source entity of the next inserted row.
     */
    private static void fill(FormView dialog, int row) {
        dialog.setValue("sourcerelfield", "dept", row);
        dialog.setValue("targetentity", "demo_dept", row);
        dialog.setValue("targetrelfield", "id", row);
    }

    @Test
    public void confirmNeedsRequiredValuesThenReturnsTheRows() {
        FormView dialog = open("hrcc_addrelentityconff7", null, "entitynumber", "demo_employee");
        DynamicObjectCollection tree = dialog.getModel().getEntryEntity("treeentryentity");
        assertEquals("demo_employee", tree.get(0).getString("sourceentity.number"));

        // Row 0 is still empty, so confirm fails and the dialog stays open; the message counts
        // rows from 1 ("第1行") while setValue counts from 0.
        assertFalse(dialog.invokeOperation("confirm").isSuccess());
        assertTrue(dialog.getMessages().get(0).contains("第1行"));
        assertFalse(dialog.isClosed());

        fill(dialog, 0);
        dialog.invokeOperation("confirm");
        assertTrue(dialog.isClosed());
        // The return data is a list, here with one element for the single tree row.
        assertEquals(1, ((List<?>) dialog.getReturnData()).size());
    }

    @Test
    public void closingWithoutConfirmGivesUp() {
        FormView dialog = open("hrcc_addrelentityconff7", null, "entitynumber", "demo_employee");
        dialog.close();
        // Closing without confirm returns Boolean.TRUE rather than a list of rows.
        assertEquals(Boolean.TRUE, dialog.getReturnData());
    }

    @Test
    public void insertNeedsTheRelationFieldsAndStopsAtFiveLayers() {
        FormView dialog = open("hrcc_addrelentityconff7", null, "entitynumber", "demo_employee");
        dialog.setValue("sourcerelfield", "dept", 0);
        // With only sourcerelfield set, insertentry fails, and the tip names the two fields still
        // missing.
        assertFalse(dialog.invokeOperation("insertentry").isSuccess());
        assertEquals("tip: 请填写：关联实体、关联实体字段", lastNotification(dialog));

        // Layers 1 to 4: each pass fills the previous row and inserts a new row at index layer,
        // whose source entity is demo_dept, the previous row's target; after the loop there are 5
        // rows.
        for (int layer = 1; layer < 5; layer++) {
            fill(dialog, layer - 1);
            assertTrue(dialog.invokeOperation("insertentry").isSuccess());
            assertEquals("demo_dept", dialog.getModel().getEntryEntity("treeentryentity").get(layer).getString("sourceentity.number"));
        }
        // A sixth layer is refused, so the row count stays at 5.
        fill(dialog, 4);
        assertFalse(dialog.invokeOperation("insertentry").isSuccess());
        assertEquals(5, dialog.getModel().getEntryEntity("treeentryentity").size());

        // Switching row 4's target entity clears its target field (null) and its key fields (""),
        // and reloads the relkeyfields combo, which offers 3 items for demo_bizdomain in the test
        // metadata.
        dialog.setValue("relkeyfields", "number", 4);
        dialog.setValue("targetentity", "demo_bizdomain", 4);
        assertNull(dialog.getModel().getValue("targetrelfield", 4));
        assertEquals("", dialog.getModel().getValue("relkeyfields", 4));
        assertEquals(3, dialog.getComboItems("relkeyfields").size());
    }
}
