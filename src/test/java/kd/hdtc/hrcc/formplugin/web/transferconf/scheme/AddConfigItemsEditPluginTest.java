/*
 * Tests the dialog that adds configuration items to group 702. Clicking additem opens an entity
 * chooser whose filter excludes three entity numbers; each chosen entity becomes an entry row with
 * a derived config number and key fields, and addrelentity opens a relation dialog whose tree is
 * cached per row in the page cache. Saving writes one configuration item per row with its relation
 * tree and refreshes the parent page. Save is refused for an empty grid or for repeated or already
 * stored config numbers, with errors shown in an operation result form.
 */
package kd.hdtc.hrcc.formplugin.web.transferconf.scheme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.RecordStore;
import kd.hdtc.hrcc.formplugin.web.PageTestBase;

public class AddConfigItemsEditPluginTest extends PageTestBase {

    /**
     * Wraps raw keys as list rows, the shape a lookup returns when it closes.
     */
    static ListSelectedRowCollection rows(Object... pks) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            rows.add(new ListSelectedRow(pk));
        }
        return rows;
    }

    /**
     * Returns the most recently shown form.
     */
    static FormShowParameter lastShown(FormView view) {
        return view.getShownForms().get(view.getShownForms().size() - 1);
    }

    /**
     * Opens the dialog for group 702 and adds the given entities through the chooser in one step.
     */
    private static FormView pageWith(Object... entities) {
        FormView view = open("hrcc_addconfigitems", null, "treeId", 702L);
        view.itemClick("advcontoolbarap", "additem");
        view.closeChild(rows(entities));
        return view;
    }

    /** Relation dialog of the current row: one relation field -> dept.id, confirmed. */
    private static void confirmRelation(FormView view, String field) {
        // Needs the target row to be current already; the dialog fills one relation row and
        // confirm hands the tree back.
        view.invokeOperation("addrelentity");
        FormView dialog = FormView.open(lastShown(view));
        dialog.setValue("sourcerelfield", field, 0);
        dialog.setValue("targetentity", "demo_dept", 0);
        dialog.setValue("targetrelfield", "id", 0);
        dialog.invokeOperation("confirm");
    }

    @Test
    public void addsItemsThroughTheChooserAndSavesThemWithTheirRelationTrees() {
        FormView view = open("hrcc_addconfigitems", null, "treeId", 702L);
        // The group comes from the treeId parameter, yet setting it must not mark the model as
        // changed.
        assertEquals(702L, ((DynamicObject) view.getModel().getValue("group")).getPkValue());
        assertFalse(view.getModel().getDataChanged());

        view.itemClick("advcontoolbarap", "additem");
        String filters = view.drainLog().toString();
        // The chooser's filter, read back from the log, excludes these three entity numbers.
        assertTrue(filters, filters.contains("number not in [demo_position, demo_dept, demo_employee]"));

        // The unknown entity is skipped with a message naming it; the known one gets config number
        // c_ plus its entity number and key field number.
        view.closeChild(rows("demo_bizdomain", "nosuch_entity"));
        DynamicObject row = view.getModel().getEntryEntity("entryentity").get(0);
        assertEquals("demo_bizdomain", row.getString("bizentity.number"));
        assertEquals("c_demo_bizdomain", row.getString("confignumber"));
        assertEquals("number", row.getString("keyfields"));
        assertTrue(view.getMessages().get(0).contains("nosuch_entity"));

        view.setCurrentRow("entryentity", 0);
        confirmRelation(view, "number");
        // The relation dialog receives the row's entity number, and the confirmed target's name
        // shows in relentity.
        assertEquals("demo_bizdomain", lastShown(view).getCustomParam("entitynumber"));
        assertEquals("Department", view.getModel().getValue("relentity", 0));

        // The log is drained first, so the check below sees only lines written by save.
        view.drainLog();
        assertTrue(view.invokeOperation("save").isSuccess());
        assertTrue(view.drainLog().contains("parent: operation: refresh"));
        List<DynamicObject> items = RecordStore.query("hrcc_configitems", new QFilter("group.id", "=", 702L));
        // Group 702 now holds two items, and the new one is second with orderfield 2.
        assertEquals(2, items.size());
        DynamicObject item = items.get(1);
        assertEquals("c_demo_bizdomain", item.getString("confignumber"));
        assertEquals("demo_bizdomain", item.getString("number"));
        assertEquals(2, item.getInt("orderfield"));

        // Reopening the saved item shows the relation tree stored in its entry.
        FormView opened = open("hrcc_configitems", item.getPkValue());
        DynamicObject relation = opened.getModel().getEntryEntity("treeentryentity").get(0);
        assertEquals("number", relation.getString("sourcerelfield"));
        assertEquals("demo_dept", relation.getString("targetentity.number"));

        // Saving again fails because c_demo_bizdomain is now stored, and the result form's message
        // names it.
        assertFalse(view.invokeOperation("save").isSuccess());
        assertTrue(String.valueOf(lastShown(view).getCustomParam("errorMsg")).contains("c_demo_bizdomain"));
    }

    @Test
    public void rowFieldsComeFromEntityMetadataAndTimelineModelsAreRefused() {
        FormView view = pageWith("demo_bizdomain", "demo_employee");
        DynamicObject employee = view.getModel().getEntryEntity("entryentity").get(1);
        assertTrue(employee.getBoolean("supportattach"));
        assertTrue(employee.getBoolean("entrypartsuccessflag"));
        // demo_employee arrives with attachment support, the entry part-success flag and one
        // related config item filled in.
        assertEquals(1, employee.getDynamicObjectCollection("relconfigitem").size());

        // Switching a row to demo_position is refused with an error naming it, and the row keeps
        // its old entity.
        view.setValue("bizentity", "demo_position", 1);
        assertTrue(lastNotification(view).startsWith("error: demo_position"));
        assertEquals("demo_employee", view.getModel().getEntryEntity("entryentity").get(1).getString("bizentity.number"));
        // An accepted change re-derives the config number on that row.
        view.setValue("bizentity", "demo_bizobj", 0);
        assertEquals("c_demo_bizobj", view.getModel().getValue("confignumber", 0));

        // Clicking a row's keyfields cell loads that row's entity fields into the combo, seven for
        // demo_employee.
        view.cellClick("entryentity", "keyfields", 1);
        assertEquals(7, view.getComboItems("keyfields").size());
    }

    @Test
    public void saveIsRefusedWithoutRowsAndForRepeatedOrStoredConfigNumbers() {
        FormView empty = open("hrcc_addconfigitems", null, "treeId", 702L);
        assertFalse(empty.invokeOperation("save").isSuccess());
        assertTrue(lastNotification(empty).startsWith("error"));

        // Rows 1 and 2 repeat one entity, and row 3 holds an entity whose config number is already
        // stored.
        FormView view = pageWith("demo_bizdomain", "demo_bizdomain", "demo_employee");
        assertFalse(view.invokeOperation("save").isSuccess());
        FormShowParameter result = lastShown(view);
        assertEquals("bos_operationresult", result.getFormId());
        String errors = (String) result.getCustomParam("errorMsg");
        // The duplicated rows are listed together in one message, while the stored clash is
        // reported against row 3.
        assertTrue(errors, errors.contains("c_demo_bizdomain") && errors.contains("1、2"));
        assertTrue(errors, errors.contains("第3行") && errors.contains("c_demo_employee"));
    }

    @Test
    public void relationTreeIsCachedPerRowAndDroppedWithTheRow() {
        FormView view = open("hrcc_addconfigitems", null, "treeId", 702L);
        view.invokeOperation("newentry");
        // A manually added row has no entity, so addrelentity fails with a tip.
        assertFalse(view.invokeOperation("addrelentity").isSuccess());
        assertTrue(lastNotification(view).startsWith("tip"));
        view.drainLog();
        // An empty row leaves the chooser filter unchanged.
        view.itemClick("advcontoolbarap", "additem");
        assertTrue(view.drainLog().toString().contains("number not in [demo_position, demo_dept, demo_employee]"));

        view = pageWith("demo_bizdomain", "demo_employee");
        view.setCurrentRow("entryentity", 1);
        confirmRelation(view, "dept");
        assertEquals("Department", view.getModel().getValue("relentity", 1));
        // Reopening the dialog on the same row restores the cached tree, and closing it without
        // confirming keeps relentity.
        view.invokeOperation("addrelentity");
        FormView reopened = FormView.open(lastShown(view));
        assertEquals("dept", reopened.getModel().getValue("sourcerelfield", 0));
        reopened.close();
        assertEquals("Department", view.getModel().getValue("relentity", 1));

        // Deleting the row also removes its tree from the resultTreeMap page cache entry.
        view.invokeOperation("deleteentry");
        assertTrue(treeMap(view.getPageCache().get("resultTreeMap")).isEmpty());
    }

    /**
     * The page cache holds the map as a Base64 string, so it is decoded with the platform's
     * serialization utility.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> treeMap(String base64) {
        return (Map<String, Object>) SerializationUtils.deSerializeFromBase64(base64);
    }
}
