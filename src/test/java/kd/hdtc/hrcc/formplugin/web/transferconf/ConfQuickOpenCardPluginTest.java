/*
 * Checks the quick-open card form. The isAppHome parameter decides which card groups are visible,
 * each card click opens a list with a set app, page id and custom parameters, and the hrcc.xk
 * system property changes a card caption. The property is cleared after each test.
 */
package kd.hdtc.hrcc.formplugin.web.transferconf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import kd.bos.form.control.Label;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.hdtc.hrcc.formplugin.web.PageTestBase;

public class ConfQuickOpenCardPluginTest extends PageTestBase {

    /**
     * Runs after each test so a property set by one case never reaches the next.
     */
    @After
    public void clearXk() {
        System.clearProperty("hrcc.xk");
    }

    private static ListShowParameter lastList(FormView view) {
        return (ListShowParameter) view.getShownForms().get(view.getShownForms().size() - 1);
    }

    @Test
    public void withoutAppHomeTheParameterCardOpensSceneZeroOfBaseConfig() {
        // Opened without isAppHome, only the parameter card and its jump link are visible, and the
        // second card's label has no text.
        FormView cards = open("hrcc_confquickopen", null);
        assertFalse(cards.isVisible("bizconfigitemflex") || cards.isVisible("bizconfigguideflex"));
        assertTrue(cards.isVisible("transfercomparamconfflex") && cards.isVisible("jumpnosync1"));
        assertNull(((Label) cards.getControl("cardname2")).getText());

        cards.click("transfercomparamconf");
        ListShowParameter p = lastList(cards);
        assertEquals("bos_list", p.getFormId());
        assertEquals("hrcc_baseconfig", p.getBillFormId());
        // The list page id is the card page id joined with bos_list and the card key, so it can be
        // predicted from the card that opened it.
        assertEquals(cards.getPageId() + "bos_listtransfercomparamconf", p.getPageId());
        assertEquals("hrcc", p.getAppId());
        // Scene 0 is passed as the string "0", not a number.
        assertEquals("0", p.getCustomParam("confscene"));
    }

    @Test
    public void cardsOpenHrccOrRiccLists() {
        // Here isAppHome arrives as the string true, whereas the home page passes a Boolean.
        FormView cards = open("hrcc_confquickopen", null, "isAppHome", "true");
        cards.click("bizconfigguide");
        assertEquals("hrcc_bizsetitem", lastList(cards).getBillFormId());
        assertEquals("hrcc", lastList(cards).getAppId());
        cards.click("transterpackagemanage");
        ListShowParameter p = lastList(cards);
        assertEquals("hrcc_datapacket", p.getBillFormId());
        assertEquals(cards.getPageId() + "bos_listtransterpackagemanage", p.getPageId());
        // For the package card the ricc target travels as the appId custom parameter, and
        // isNewButtonHidden is the string false.
        assertEquals("ricc", p.getCustomParam("appId"));
        assertEquals("false", p.getCustomParam("isNewButtonHidden"));
    }

    @Test
    public void xkSettingRenamesTheSecondCard() {
        // With hrcc.xk set to true the second card gets a different caption.
        System.setProperty("hrcc.xk", "true");
        FormView cards = open("hrcc_confquickopen", null, "isAppHome", "true");
        assertEquals("传输对象管理", ((Label) cards.getControl("cardname2")).getText());
    }
}
