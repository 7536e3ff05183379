/*
 * Exercises the page-parameter dialog "hrcc_pageenterparam" and the config item page that opens
 * it. The enterParams JSON holds a "params" object keyed by method name; the dialog turns each
 * method into one row of the params entry, and btnok rebuilds the same shape as its return data.
 * The tests cover that round trip, the rules on repeated methods and names, and the stored result
 * on the item page.
 */
package kd.hdtc.hrcc.formplugin.web.transferconf.scheme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.mvc.form.FormView;
import kd.hdtc.hrcc.formplugin.web.PageTestBase;

public class PageEnterParamPluginTest extends PageTestBase {

    /**
     * Two methods, so the dialog opens with two rows.
     */
    private static final String PARAMS = "{\"params\":{\"setCustomParam\":{\"a\":\"1\"},\"setAppId\":{\"appId\":\"x\"}}}";

    @Test
    public void rowsComeFromTheParametersAndGoBackInTheSameShape() {
        FormView dialog = open("hrcc_pageenterparam", null, "enterParams", PARAMS);
        assertEquals(2, dialog.getModel().getEntryEntity("params").size());
        dialog.click("btnok");
        // Both sides are parsed, so key order and spacing do not affect the check.
        assertEquals(JSON.parseObject(PARAMS), JSON.parseObject(dialog.getReturnData().toString()));
        assertTrue(dialog.isClosed());

        // With no enterParams and no rows, btnok returns the string "isEmpty" instead of JSON.
        FormView empty = open("hrcc_pageenterparam", null);
        empty.click("btnok");
        assertEquals("isEmpty", empty.getReturnData());
    }

    @Test
    public void singleMethodsAndCustomParamNamesMayNotRepeat() {
        FormView dialog = open("hrcc_pageenterparam", null, "enterParams", PARAMS);
        dialog.invokeOperation("newentry");
        // setAppId is already on row 1, so choosing it again on row 2 raises a tip and resets the
        // method to null.
        dialog.setValue("methodname", "setAppId", 2);
        assertTrue(lastNotification(dialog).startsWith("tip"));
        assertNull(dialog.getModel().getValue("methodname", 2));

        // addCustPlugin may repeat; each such row gets a generated name numbered in order,
        // custPlugin1 then custPlugin2.
        dialog.setValue("methodname", "addCustPlugin", 2);
        dialog.invokeOperation("newentry");
        dialog.setValue("methodname", "addCustPlugin", 3);
        assertEquals("custPlugin1", dialog.getModel().getValue("name", 2));
        assertEquals("custPlugin2", dialog.getModel().getValue("name", 3));

        dialog.invokeOperation("newentry");
        dialog.setValue("methodname", "setCustomParam", 4);
        int tips = dialog.getNotifications().size();
        // "a" is already a setCustomParam name in PARAMS, so exactly one more notification appears
        // and the name is reset to "".
        dialog.setValue("name", "a", 4);
        assertEquals(tips + 1, dialog.getNotifications().size());
        assertEquals("", dialog.getModel().getValue("name", 4));
        // A new row with no method left on it does not keep btnok from closing the dialog.
        dialog.invokeOperation("newentry");
        dialog.click("btnok");
        assertTrue(dialog.isClosed());
    }

    @Test
    public void itemPageStoresTheReturnedParametersAndReopensThem() {
        // Record 1201 comes from the test data; modify is invoked before the pageenterparam button
        // is clicked.
        FormView item = open("hrcc_configitems", 1201L);
        item.invokeOperation("modify");
        item.click("pageenterparam");
        // The dialog is built from the show parameter that the item page last showed.
        FormView dialog = FormView.open(AddConfigItemsEditPluginTest.lastShown(item));
        dialog.invokeOperation("newentry");
        dialog.setValue("methodname", "setCaption", 0);
        dialog.setValue("value", "Hi", 0);
        dialog.click("btnok");
        // The item field holds the returned JSON as a string; setCaption's value is stored under
        // the key "caption".
        assertEquals("{\"params\":{\"setCaption\":{\"caption\":\"Hi\"}}}", item.getModel().getValue("pageenterparam"));

        item.click("pageenterparam");
        FormView reopened = FormView.open(AddConfigItemsEditPluginTest.lastShown(item));
        assertEquals("Hi", reopened.getModel().getValue("value", 0));
        // Deleting the only row and confirming leaves the item field as "", not "isEmpty".
        reopened.invokeOperation("deleteentry");
        reopened.click("btnok");
        assertEquals("", item.getModel().getValue("pageenterparam"));
    }
}
