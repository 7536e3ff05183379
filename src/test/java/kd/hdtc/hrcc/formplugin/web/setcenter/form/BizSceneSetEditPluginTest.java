/*
 * Drives the business scene setting page from the setting guide list. Running set on guide row
 * 20002 opens the scene page, which embeds a filtered entity list in bizsetflex, can return to the
 * guide's own page, and closes itself when its child closes. A second case checks that a malformed
 * stored filter only raises a tip.
 */
package kd.hdtc.hrcc.formplugin.web.setcenter.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.RecordStore;
import kd.hdtc.hrcc.formplugin.web.PageTestBase;

public class BizSceneSetEditPluginTest extends PageTestBase {

    @Test
    public void opensFilteredEntityListClosesWithChildAndReturnsToGuide() {
        FormView guide = open("hrcc_bizsetitem", null);
        guide.selectRows(20002L);
        guide.invokeOperation("set");
        FormView scene = FormView.open(guide.getShownForms().get(0));

        ListShowParameter child = (ListShowParameter) scene.getShownForms().get(0);
        assertEquals("demo_dept", child.getBillFormId());
        assertEquals(ShowType.InContainer, child.getOpenStyle().getShowType());
        assertEquals("bizsetflex", child.getOpenStyle().getTargetKey());
        QFilter filter = child.getListFilterParameter().getQFilters().get(0);
        // The filter built from the item's stored configuration must accept department 101 and
        // reject 102, so both sides of the condition are pinned.
        assertTrue(filter.test(RecordStore.load("demo_dept", 101L)));
        assertTrue(!filter.test(RecordStore.load("demo_dept", 102L)));

        scene.invokeOperation("return_setguide");
        FormShowParameter back = scene.getShownForms().get(1);
        assertEquals("hrcc_bizsetitem", ((ListShowParameter) back).getBillFormId());
        // The return list must target the guide's own page id, which ties it to the page that
        // opened the scene.
        assertEquals(guide.getPageId(), back.getPageId());

        // Closing the embedded child with no return data is enough to close the scene page itself.
        scene.closeChild(null);
        assertTrue(scene.isClosed());
    }

    @Test
    public void malformedFilterConfigShowsTipAndStillOpens() {
        // Item 1103 carries the malformed filter configuration named by the test; the page still
        // opens the position list after the tip.
        FormView scene = open("hrcc_bizsceneset", null, "setItemId", 1103L);
        assertTrue(lastNotification(scene).startsWith("tip"));
        assertEquals("demo_position", ((ListShowParameter) scene.getShownForms().get(0)).getBillFormId());
    }
}
