/*
 * Covers the set guide and set project forms. The guide opens in view status even when EDIT is
 * requested. On the project form, newentry opens a multi-select lookup of setting items instead of
 * adding a blank row; chosen items become entry rows, and the next lookup's filter leaves out
 * items already in the grid and, per the test name, items that are not enabled.
 */
package kd.hdtc.hrcc.formplugin.web.setcenter.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.RecordStore;
import kd.hdtc.hrcc.formplugin.web.PageTestBase;

public class SetProjectEditPluginTest extends PageTestBase {

    @Test
    public void setGuideOpensReadOnly() {
        assertEquals(OperationStatus.VIEW, open("hrcc_bizsetguide", 1601L, "status", "EDIT").getStatus());
    }

    @Test
    public void newEntryPicksSetItemsNotInGridAndEnabled() {
        FormView view = open("hrcc_setproject", null);
        // newentry reports failure because opening the lookup takes its place; no empty row is
        // added, as the row count below shows.
        assertFalse(view.invokeOperation("newentry").isSuccess());
        ListShowParameter p = (ListShowParameter) view.getShownForms().get(0);
        assertEquals("bos_templatetreelistf7", p.getFormId());
        assertEquals(ShowType.Modal, p.getOpenStyle().getShowType());
        assertTrue(p.isMultiSelect() && p.isLookUp());

        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (long pk : new long[]{1101L, 1103L, 20001L}) {
            rows.add(new ListSelectedRow(pk));
        }
        // Closing the lookup with three selected keys appends one entry row per key, in selection
        // order, so row 1 is item 1103.
        view.closeChild(rows);
        DynamicObjectCollection entry = view.getModel().getEntryEntity("entryentity");
        assertEquals(3, entry.size());
        assertEquals("Position structure setting", entry.get(1).getString("setitem.name"));

        view.invokeOperation("newentry");
        // The second lookup's filter rejects 1103, now in the grid, and 1104, while 1102 passes.
        QFilter filter = ((ListShowParameter) view.getShownForms().get(1)).getListFilterParameter().getQFilters().get(0);
        assertFalse(filter.test(RecordStore.load("hrcc_setitem", 1103L)));
        assertFalse(filter.test(RecordStore.load("hrcc_setitem", 1104L)));
        assertTrue(filter.test(RecordStore.load("hrcc_setitem", 1102L)));
    }
}
