/*
 * Drives the file-import cache list page through a test view. Migrating a selected row marks only
 * that cache record as migrated and reloads the list, and two more list operations reload it as
 * well. Clicking a row's related-task count opens a task-detail list filtered to that row's tasks.
 */
package kd.hdtc.hrcc.formplugin.web.fileimport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.store.RecordStore;
import kd.hdtc.hrcc.formplugin.web.PageTestBase;

public class FileImportMeditopeListPluginTest extends PageTestBase {

    /**
     * Returns the list index of the row whose primary key equals pk, so hyperlink clicks do not
     * depend on list order. The key is read through Number, so Integer and Long keys compare by
     * value. A missing key fails the test instead of returning -1.
     */
    private static int rowOf(FormView view, long pk) {
        List<DynamicObject> rows = view.getListRows();
        for (int i = 0; i < rows.size(); i++) {
            if (((Number) rows.get(i).getPkValue()).longValue() == pk) {
                return i;
            }
        }
        throw new AssertionError("no row " + pk);
    }

    @Test
    public void migratesSelectedRowsRefreshesAndOpensRelatedTasks() {
        FormView view = open("hrcc_fileimportmeditope", null);
        view.selectRows(1501L);
        // Empties the log first, so the reload check below sees only lines logged by the
        // migration.
        view.drainLog();
        assertTrue(view.invokeOperation("filemigration").isSuccess());
        assertTrue(RecordStore.load("hrcc_fileimportcache", 1501L).getBoolean("ismigrated"));
        // Record 19001 was not selected, so it must stay unmigrated; this proves the operation
        // touches only the selection.
        assertFalse(RecordStore.load("hrcc_fileimportcache", 19001L).getBoolean("ismigrated"));
        assertTrue(view.drainLog().stream().anyMatch(l -> l.startsWith("list hrcc_fileimportcache")));
        for (String op : new String[]{"reexecuted", "delatt"}) {
            view.invokeOperation(op);
            assertTrue(op, view.drainLog().stream().anyMatch(l -> l.startsWith("list hrcc_fileimportcache")));
        }

        view.hyperLinkClick("reltaskcount", rowOf(view, 1501L));
        ListShowParameter shown = (ListShowParameter) view.getShownForms().get(0);
        assertEquals("hrcc_fileimporttaskdetail", shown.getBillFormId());
        // The filter lists exactly the two task ids tied to cache row 1501.
        assertEquals("[id in [1401, 1404]]", shown.getListFilterParameter().getQFilters().toString());
        view.hyperLinkClick("reltaskcount", rowOf(view, 19001L));
        // Row 19001 opens no form, so the shown-form count stays at the one list opened for 1501.
        assertEquals(1, view.getShownForms().size());
    }
}
