/*
 * Tests the business setting item list. Its set row operation opens the scene setting page in a
 * new main tab, passing the item id and this list's page id; model_ext opens either a
 * business-object management list or a read-only logic entity view, depending on what the item
 * references. The row operations offered follow each item's config type, the standard new, edit
 * and delete buttons are hidden, and both tree lists sort their query by index.
 */
package kd.hdtc.hrcc.formplugin.web.setcenter.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.mvc.form.FormView;
import kd.hdtc.hrcc.formplugin.web.PageTestBase;

public class BizSetItemListPluginTest extends PageTestBase {

    /**
     * Selects one row and runs the operation on it, returning the same view for chaining.
     */
    private static FormView runOp(FormView view, long pk, String op) {
        view.selectRows(pk);
        view.invokeOperation(op);
        return view;
    }

    /**
     * Returns the most recently shown form.
     */
    private static FormShowParameter lastShown(FormView view) {
        return view.getShownForms().get(view.getShownForms().size() - 1);
    }

    @Test
    public void setOpensSceneSettingPageForItem() {
        FormView view = runOp(open("hrcc_bizsetitem", null), 1101L, "set");
        FormShowParameter p = lastShown(view);
        assertEquals("hrcc_bizsceneset", p.getFormId());
        assertEquals(ShowType.MainNewTabPage, p.getOpenStyle().getShowType());
        // The expected caption is a fixed prefix and a hyphen followed by text cut after eight
        // letters, so the cut-off length is part of what is checked.
        assertEquals("业务配置-Departme", p.getCaption());
        assertEquals(1101L, p.getCustomParam("setItemId"));
        assertEquals(view.getPageId(), p.getCustomParam("parentPageId"));

        // Item 1104 offers no set operation, so invoking set anyway gives an error and opens
        // nothing beyond the first page.
        runOp(view, 1104L, "set");
        assertTrue(lastNotification(view).startsWith("error"));
        assertEquals(1, view.getShownForms().size());
    }

    @Test
    public void toolbarButtonsGoneAndOperationColumnFollowsConfigType() {
        FormView view = open("hrcc_bizsetitem", null);
        assertFalse(view.isVisible("btnnew") || view.isVisible("btnedit") || view.isVisible("btndel"));
        assertEquals(Collections.singletonList("set"), view.getListRowOperations().get(1101L));
        assertEquals(Collections.singletonList("set"), view.getListRowOperations().get(1102L));
        // Item 1103 gets both operations, in the order model_ext then set.
        assertEquals(Arrays.asList("model_ext", "set"), view.getListRowOperations().get(1103L));
        assertEquals(Collections.singletonList("model_ext"), view.getListRowOperations().get(1104L));
    }

    @Test
    public void modelExtensionNeedsReferenceOfItsType() {
        // Item 20002 lacks a reference of its type and gets only a tip; 1104 then adds a second
        // notice without opening any page.
        FormView view = runOp(open("hrcc_bizsetitem", null), 20002L, "model_ext");
        assertTrue(lastNotification(view).startsWith("tip"));
        runOp(view, 1104L, "model_ext");
        assertEquals(2, view.getNotifications().size());
        assertTrue(view.getShownForms().isEmpty());

        // 20001 opens the management list limited to business object 501 through
        // includeBizObjIdList.
        runOp(view, 20001L, "model_ext");
        assertEquals("hrbm_bmmanagement", lastShown(view).getFormId());
        assertEquals(Collections.singleton(501L), lastShown(view).getCustomParam("includeBizObjIdList"));

        // 1103 instead opens its logic entity, record 601, as a bill in view status.
        runOp(view, 1103L, "model_ext");
        BillShowParameter bill = (BillShowParameter) lastShown(view);
        assertEquals("hrbm_logicentity_display", bill.getFormId());
        assertEquals(601L, bill.getPkId());
        assertEquals(OperationStatus.VIEW, bill.getStatus());
    }

    @Test
    public void treeListsOrderByIndex() {
        // Both list forms must carry index asc in the tree model's query parameters.
        for (String form : new String[]{"hrcc_setitemlist", "hrcc_bizsetitem"}) {
            FormView view = open(form, null);
            assertEquals(form, "index asc", ((TreeListModel) view.getTreeModel()).getQueryParas().get("order"));
            List<String> log = view.drainLog();
            // The log must also show a query line ending with the index ordering, not only the
            // model parameter.
            assertTrue(form, log.stream().anyMatch(line -> line.endsWith("order=index asc")));
            // the group tree: sample groups stored out of index order
            assertEquals(form, Arrays.asList("  node 1003 base Base data", "  node 1001 org Organisation", "  node 1002 emp Employees"),
                    log.stream().filter(line -> line.startsWith("  node")).collect(Collectors.toList()));
        }
    }
}
