/*
 * Tests the cross-environment transfer guide. On open it embeds the count card and the quick-open
 * cards, fills help HTML, and shows the panels chosen by two radio groups; the instruction button
 * opens a help link chosen by transfer mode and the hrcc.xk property. Deleting the initial
 * configuration record makes opening report an error.
 */
package kd.hdtc.hrcc.formplugin.web.transferconf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import kd.bos.form.control.Html;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.store.RecordStore;
import kd.hdtc.hrcc.formplugin.web.PageTestBase;

public class CrossEvnTransEditPluginTest extends PageTestBase {

    /**
     * Every panel whose visibility depends on the two radio groups.
     */
    private static final List<String> PANELS = Arrays.asList("outconfigap", "outtargetap", "onlineconfigap", "onlinetargetap",
            "offlinetransprocess", "onlinetransprocess");

    @After
    public void clearXk() {
        System.clearProperty("hrcc.xk");
    }

    /**
     * Each panel's visibility must equal its membership in keys, so an extra visible panel fails
     * as surely as a missing one.
     */
    private static void assertShown(FormView view, String... keys) {
        for (String panel : PANELS) {
            assertEquals(panel, Arrays.asList(keys).contains(panel), view.isVisible(panel));
        }
    }

    private static String html(FormView view, String key) {
        return ((Html) view.getControl(key)).getContent();
    }

    @Test
    public void guideEmbedsCardsFillsHelpAndOpensStoredInstruction() {
        FormView view = open("hrcc_crossevntrans", null);
        assertEquals("hrcc_confitemcountcard", view.getShownForms().get(0).getFormId());
        assertEquals("confitemcountcard", view.getShownForms().get(0).getOpenStyle().getTargetKey());
        assertEquals("confquickopen", view.getShownForms().get(1).getOpenStyle().getTargetKey());
        // The embedded quick-open cards get no isAppHome flag, unlike on the home page.
        assertNull(view.getShownForms().get(1).getCustomParam("isAppHome"));
        assertTrue(html(view, "settinghtmlap13").contains(CrossEvnTransEnum.RICC_HTML_BATCH_PACK.getValue()));
        assertTrue(view.getNotifications().isEmpty());
        // With default radio values only the outbound config panel and the offline process are
        // visible.
        assertShown(view, "outconfigap", "offlinetransprocess");

        // With the defaults the instruction button opens the stored offline help address.
        view.click("instruction");
        assertEquals("https://example.com/help/offline-transfer", view.getOpenedUrls().get(0));
        view.click("transterpackagemanage2");
        ListShowParameter p = (ListShowParameter) view.getShownForms().get(2);
        assertEquals("hrcc_datapacket", p.getBillFormId());
        // The package list page id follows the same card-page-id rule as on the quick-open cards.
        assertEquals(view.getPageId() + "bos_listtransterpackagemanage", p.getPageId());
    }

    @Test
    public void radioGroupsSwitchThePanels() {
        FormView view = open("hrcc_crossevntrans", null);
        // envradiogroup 1 with radiogroup still offline shows the out-target panel; radiogroup 1
        // then gives the online target panel and online process, and envradiogroup 0 the online
        // config panel.
        view.setValue("envradiogroup", "1");
        assertShown(view, "outtargetap", "offlinetransprocess");
        view.setValue("radiogroup", "1");
        assertShown(view, "onlinetargetap", "onlinetransprocess");
        view.setValue("envradiogroup", "0");
        assertShown(view, "onlineconfigap", "onlinetransprocess");
        // A null radiogroup leaves the panels as they were; only 0 brings back the offline layout.
        view.setValue("radiogroup", null);
        assertShown(view, "onlineconfigap", "onlinetransprocess");
        view.setValue("radiogroup", "0");
        assertShown(view, "outconfigap", "offlinetransprocess");
    }

    @Test
    public void xkSettingChangesTextsAndInstructionFallsBackToBuiltIn() {
        // With hrcc.xk on, the help HTML uses the non-ricc batch pack text and a toolbar caption's
        // zh_CN text changes in the control metadata.
        System.setProperty("hrcc.xk", "true");
        FormView view = open("hrcc_crossevntrans", null);
        assertTrue(html(view, "settinghtmlap13").contains(CrossEvnTransEnum.HTML_BATCH_PACK.getValue()));
        assertEquals("传输包管理", ((java.util.Map<?, ?>) view.getControlMetadata("transterpackagemanage31").get("text")).get("zh_CN"));
        view.setValue("radiogroup", "1");
        // In online mode with hrcc.xk on, the instruction button falls back to the built-in help
        // address.
        view.click("instruction");
        assertEquals("https://help.example/article/online-transfer", view.getOpenedUrls().get(0));
    }

    @Test
    public void missingInitialConfigurationGivesError() {
        // Removing initial configuration record 901 before opening causes the error checked below.
        RecordStore.delete("hrcc_initconfig", 901L);
        FormView view = open("hrcc_crossevntrans", null);
        assertTrue(lastNotification(view).startsWith("error: 初次操作请配置系统参数"));
    }
}
