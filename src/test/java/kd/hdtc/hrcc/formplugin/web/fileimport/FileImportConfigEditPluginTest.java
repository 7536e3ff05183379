/*
 * Drives the file-import scene form hrcc_fileimportconfig through its pages and covers these
 * steps: open status, the relation tree of entities, file field rows with their count and size
 * limits, key fields and the shown-column rows they produce, confirmation before the main or a
 * target entity is replaced, and the business-domain check of the child-domain F7. Each test opens
 * a new config or the stored config 1301. It acts through setValue, cellClick and invokeOperation,
 * then reads the model, the combo items offered and the last notification.
 */
package kd.hdtc.hrcc.formplugin.web.fileimport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.store.RecordStore;
import kd.hdtc.hrcc.common.MsgEnum.FileImportMsgEnum;
import kd.hdtc.hrcc.formplugin.web.PageTestBase;

public class FileImportConfigEditPluginTest extends PageTestBase {

    /**
     * Relation row columns in the order fillRelation sets them: source field, target entity,
     * target field.
     */
    private static final String[] REL = {"sourcerelfield", "targetentity", "targetrelfield"};

    @Test
    public void storedConfigOpensInViewAndModifyMakesItEditable() {
        // A stored config opens read-only. modify must switch it to EDIT before any field can
        // change.
        FormView view = open("hrcc_fileimportconfig", 1301L);
        assertEquals(OperationStatus.VIEW, view.getStatus());
        view.invokeOperation("modify");
        assertEquals(OperationStatus.EDIT, view.getStatus());
    }

    @Test
    public void newRelationRowNeedsMainEntity() {
        FormView view = open("hrcc_fileimportconfig", null);
        view.invokeOperation("newrelentry");
        // Without a main entity, newrelentry shows an error and adds no relation row.
        assertTrue(lastNotification(view).startsWith("error"));
        assertEquals(0, view.getModel().getEntryEntity("treeentryentity").size());
    }

    @Test
    public void configureSaveAndReopen() {
        FormView view = open("hrcc_fileimportconfig", null);
        view.setValue("number", "imp_17001");
        view.setValue("mainentity", "demo_employee");
        // Choosing the main entity fills the keyfields combo with its own fields and with fields
        // reached through its base-data fields. For example, dept.number appears as
        // demo_employee.dept.number.
        List<String> keyItems = values(view, "keyfields");
        assertTrue(keyItems.containsAll(Arrays.asList("demo_employee.number", "demo_employee.dept.id",
                "demo_employee.dept.number", "demo_employee.dept.name")));
        view.invokeOperation("newrelentry");
        // The first relation row takes the main entity as its source entity.
        assertEquals("demo_employee", view.getModel().getEntryEntity("treeentryentity").get(0).getString("sourceentity.id"));
        // Clicking the cell loads the source entity's fields into that column's combo, as
        // "dept.number" without the entity prefix.
        view.cellClick("treeentryentity", "sourcerelfield", 0);
        assertTrue(values(view, "sourcerelfield").contains("dept.number"));
        fillRelation(view, 0);
        // Once the row links to demo_dept, that entity's fields, including nested ones such as
        // parent.name, join the key choices.
        assertTrue(values(view, "keyfields").contains("demo_dept.parent.name"));

        view.invokeOperation("newcfgentry");
        // Field type "1" limits the fieldnumber combo to the main entity's attachment fields, and
        // only resume qualifies.
        view.setValue("fieldtype", "1", 0);
        view.cellClick("cfgentryentity", "fieldnumber", 0);
        assertEquals(Collections.singletonList("demo_employee.resume"), values(view, "fieldnumber"));
        view.setValue("fieldnumber", "demo_employee.resume", 0);
        view.setValue("keyfields", "demo_employee.number");
        // The record is still new until save gives it a primary key.
        assertEquals(OperationStatus.ADDNEW, view.getStatus());
        assertTrue(view.invokeOperation("save").isSuccess());
        Object pk = view.getModel().getDataEntity().getPkValue();

        // Blanking showcolname, num and format in the stored record shows that reopening the page
        // fills them again: Number, count 3, size 20 and format pdf,docx.
        DynamicObject stored = RecordStore.load("hrcc_fileimportconfig", pk);
        stored.getDynamicObjectCollection("showfieldentryentity").get(0).set("showcolname", "");
        stored.getDynamicObjectCollection("cfgentryentity").get(0).set("num", 0);
        stored.getDynamicObjectCollection("cfgentryentity").get(0).set("format", "");
        RecordStore.save(stored);
        FormView again = open("hrcc_fileimportconfig", pk);
        assertEquals("Number", again.getModel().getValue("showcolname", 0));
        assertEquals("demo_employee", again.getModel().getValue("showcolentity", 0));
        assertEquals(3, again.getModel().getValue("num", 0));
        assertEquals(20, again.getModel().getValue("size", 0));
        assertEquals("pdf,docx", again.getModel().getValue("format", 0));
        // fieldname and specialide are filled from the chosen field: the display names joined by a
        // dot, and the field key.
        assertEquals("Employee.Resume", again.getModel().getValue("fieldname", 0));
        assertEquals("resume", again.getModel().getValue("specialide", 0));
    }

    @Test
    public void insertRelEntryNeedsRelationValuesAndStopsAtFiveLayers() {
        FormView view = open("hrcc_fileimportconfig", null);
        view.setValue("mainentity", "demo_employee");
        view.invokeOperation("newrelentry");
        // Only the target entity is set, so insertrelentry is refused, and the tip names both
        // missing relation fields.
        view.setValue("targetentity", "demo_dept", 0);
        assertFalse(view.invokeOperation("insertrelentry").isSuccess());
        assertEquals("tip: " + FileImportMsgEnum.PLEASE_WRITE_TIP.get() + FileImportMsgEnum.ENTITY_FIELD_TIP.get() + ","
                + FileImportMsgEnum.REL_ENTITY_FIELD_TIP.get(), lastNotification(view));
        // Each pass completes the current row and inserts a child under it. The child takes the
        // parent's target demo_dept as its source, and the parent's target field becomes locked.
        for (int layer = 1; layer <= 4; layer++) {
            int row = view.getModel().getEntryCurrentRowIndex("treeentryentity");
            fillRelation(view, row);
            assertTrue(view.invokeOperation("insertrelentry").isSuccess());
            int child = view.getModel().getEntryCurrentRowIndex("treeentryentity");
            assertEquals("demo_dept", view.getModel().getEntryEntity("treeentryentity").get(child).getString("sourceentity.id"));
            assertFalse(view.isEnabled("targetrelfield", row));
        }
        // With five rows in the tree, a fifth insert is refused with a tip naming the limit 5, and
        // the row count stays 5.
        fillRelation(view, view.getModel().getEntryCurrentRowIndex("treeentryentity"));
        assertFalse(view.invokeOperation("insertrelentry").isSuccess());
        assertTrue(lastNotification(view).startsWith("tip: ") && lastNotification(view).contains("5"));
        assertEquals(5, view.getModel().getEntryEntity("treeentryentity").size());

        // Deleting the deepest row makes its parent current again and unlocks that parent's target
        // entity.
        view.invokeOperation("deleterelentry");
        int parent = view.getModel().getEntryCurrentRowIndex("treeentryentity");
        assertEquals(4, view.getModel().getEntryEntity("treeentryentity").size());
        assertTrue(view.isEnabled("targetentity", parent));
    }

    @Test
    public void countAndSizeOutsideRangeAreClearedAndTypeChangeClearsRow() {
        FormView view = open("hrcc_fileimportconfig", null);
        view.setValue("mainentity", "demo_employee");
        view.invokeOperation("newcfgentry");
        // Type "0" restricts the choice to picture fields. Choosing photo sets the defaults num 1,
        // size 2 and issingleupdate true.
        view.setValue("fieldtype", "0", 0);
        view.cellClick("cfgentryentity", "fieldnumber", 0);
        view.setValue("fieldnumber", "demo_employee.photo", 0);
        assertEquals(1, view.getModel().getValue("num", 0));
        assertEquals(2, view.getModel().getValue("size", 0));
        assertEquals(Boolean.TRUE, view.getModel().getValue("issingleupdate", 0));
        // An out-of-range value is cleared with an error naming the allowed range: count 1 to
        // 1000, size 1 to 500. The pattern accepts 1000 with or without a thousands separator.
        view.setValue("num", 1001, 0);
        assertNull(view.getModel().getValue("num", 0));
        assertTrue(lastNotification(view).matches("error: .*1-1,?000.*"));
        // Zero is cleared too. issingleupdate stays true only while num is 1: it turns false here
        // and stays false at 4.
        view.setValue("num", 0, 0);
        assertNull(view.getModel().getValue("num", 0));
        assertEquals(Boolean.FALSE, view.getModel().getValue("issingleupdate", 0));
        view.setValue("size", 501, 0);
        assertNull(view.getModel().getValue("size", 0));
        assertTrue(lastNotification(view).matches("error: .*1-500.*"));
        int errors = view.getNotifications().size();
        // The boundary 500 and the count 4 are accepted, because no new notification is added.
        view.setValue("size", 500, 0);
        view.setValue("num", 4, 0);
        assertEquals(errors, view.getNotifications().size());
        assertEquals(Boolean.FALSE, view.getModel().getValue("issingleupdate", 0));

        // Changing the field type clears fieldnumber, num and size in the row, and the combo then
        // offers attachment panels only.
        view.setValue("fieldtype", "2", 0);
        assertNull(view.getModel().getValue("fieldnumber", 0));
        assertNull(view.getModel().getValue("num", 0));
        assertNull(view.getModel().getValue("size", 0));
        view.cellClick("cfgentryentity", "fieldnumber", 0);
        assertEquals(Collections.singletonList("demo_employee.attachmentpanel"), values(view, "fieldnumber"));
    }

    @Test
    public void keyFieldsRebuildShownRowsAndCannotBeDeleted() {
        FormView view = open("hrcc_fileimportconfig", null);
        view.setValue("mainentity", "demo_employee");
        view.invokeOperation("newcolentry");
        view.setValue("showcolnumber", "demo_employee.birthday", 0);
        // Key fields become the first shown rows, in the order chosen and ahead of rows added by
        // hand, and each row gets the field's display name.
        view.setValue("keyfields", "demo_employee.number,demo_employee.dept.name");
        assertEquals("demo_employee.number|Number,demo_employee.dept.name|Department.Name,demo_employee.birthday|Birthday",
                shownRows(view));
        // Row 1 is the key field dept.name, so deletecolentry refuses it.
        view.setCurrentRow("showfieldentryentity", 1);
        assertFalse(view.invokeOperation("deletecolentry").isSuccess());
        assertEquals("error: " + FileImportMsgEnum.CANNOT_DELETE_KEY_FIELD.get(), lastNotification(view));
        // Clearing keyfields removes only the rows it had added, and the manual birthday row
        // stays.
        view.setValue("keyfields", null);
        assertEquals("demo_employee.birthday|Birthday", shownRows(view));
        // A field the entity does not have still gets a row, with an empty name.
        view.setValue("keyfields", "demo_employee.nosuch,demo_employee.name");
        assertEquals("demo_employee.nosuch|,demo_employee.name|Name,demo_employee.birthday|Birthday", shownRows(view));
        view.setValue("keyfields", "demo_employee.name");
        assertEquals("demo_employee.name|Name,demo_employee.birthday|Birthday", shownRows(view));
        // After the rebuild, row 1 is the manual birthday row, which can be deleted.
        view.setCurrentRow("showfieldentryentity", 1);
        assertTrue(view.invokeOperation("deletecolentry").isSuccess());
        assertEquals("demo_employee.name|Name", shownRows(view));
    }

    @Test
    public void changingMainOrTargetEntityAsksFirst() {
        FormView view = open("hrcc_fileimportconfig", 1301L);
        view.invokeOperation("modify");
        // Changing the main entity of a stored config asks first. Answering no restores
        // demo_employee.
        view.setValue("mainentity", "demo_dept");
        view.answerConfirm(false);
        assertEquals("demo_employee", view.getModel().getDataEntity().getString("mainentity.id"));
        // A target entity change asks under CHANGE_TARGET_ENTITY_CALL_BACK, and answering no keeps
        // demo_dept.
        view.setValue("targetentity", "demo_position", 0);
        assertEquals("CHANGE_TARGET_ENTITY_CALL_BACK", view.getLastConfirm().getCallBackId());
        view.answerConfirm(false);
        assertEquals("demo_dept", view.getModel().getDataEntity().getDynamicObjectCollection("treeentryentity").get(0).getString("targetentity.id"));
        view.setValue("targetentity", "demo_position", 0);
        // Yes empties the file rows and the shown rows but keeps the single relation row.
        view.answerConfirm(true);
        assertEquals(0, view.getModel().getEntryEntity("cfgentryentity").size());
        assertEquals(0, view.getModel().getEntryEntity("showfieldentryentity").size());
        assertEquals(1, view.getModel().getEntryEntity("treeentryentity").size());
        view.setValue("mainentity", "demo_dept");
        assertEquals("CHANGE_MAIN_ENTITY_CALL_BACK", view.getLastConfirm().getCallBackId());
        // Accepting a main entity change empties the relation tree and the key fields.
        view.answerConfirm(true);
        assertEquals(0, view.getModel().getEntryEntity("treeentryentity").size());
        assertTrue(view.getModel().getDataEntity().getString("keyfields") == null
                || view.getModel().getDataEntity().getString("keyfields").isEmpty());
    }

    @Test
    public void childDomainF7NeedsBusinessDomain() {
        FormView view = open("hrcc_fileimportconfig", null);
        // Without a business domain, the child-domain F7 is refused with an error. After domain
        // 401 is set, it opens with no new notification.
        view.f7("childbusinessdomain", 0);
        assertEquals("error: " + FileImportMsgEnum.SELECT_BUSINESS_DOMAIN.get(), lastNotification(view));
        view.setValue("businessdomain", 401L);
        int before = view.getNotifications().size();
        view.f7("childbusinessdomain", 0);
        assertEquals(before, view.getNotifications().size());
    }

    /**
     * Links the row's id to demo_dept's id, which is enough for insertrelentry to accept the row.
     */
    private static void fillRelation(FormView view, int row) {
        view.setValue(REL[0], "id", row);
        view.setValue(REL[1], "demo_dept", row);
        view.setValue(REL[2], "id", row);
    }

    private static List<String> values(FormView view, String key) {
        // Values of the combo items the column currently offers, in order.
        return view.getComboItems(key).stream().map(ComboItem::getValue).collect(Collectors.toList());
    }

    private static String shownRows(FormView view) {
        DynamicObjectCollection rows = view.getModel().getEntryEntity("showfieldentryentity");
        // Shown rows as number|name joined by commas, the form the assertions compare.
        return rows.stream().map(r -> r.getString("showcolnumber") + "|" + r.getString("showcolname")).collect(Collectors.joining(","));
    }
}
