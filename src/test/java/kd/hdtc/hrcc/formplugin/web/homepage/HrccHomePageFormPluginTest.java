/*
 * Checks that opening the HR configuration home page embeds the quick-open card form in its
 * confquickopen container with isAppHome set to Boolean TRUE. Opening the card form from that same
 * show parameter must make both business card groups visible.
 */
package kd.hdtc.hrcc.formplugin.web.homepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.mvc.form.FormView;
import kd.hdtc.hrcc.formplugin.web.PageTestBase;

public class HrccHomePageFormPluginTest extends PageTestBase {

    @Test
    public void homePageEmbedsTheBusinessCards() {
        FormView home = open("hrcc_homepage", null);
        FormShowParameter p = home.getShownForms().get(0);
        assertEquals("hrcc_confquickopen", p.getFormId());
        assertEquals(ShowType.InContainer, p.getOpenStyle().getShowType());
        assertEquals("confquickopen", p.getOpenStyle().getTargetKey());
        assertEquals(Boolean.TRUE, p.getCustomParam("isAppHome"));
        // Opening from the captured parameter carries the isAppHome flag into the card form.
        FormView cards = FormView.open(p);
        assertTrue(cards.isVisible("bizconfigitemflex") && cards.isVisible("batchpkgschemaflex"));
    }
}
