/*
 * Checks the related base entity key field form: saving names the record after its entity, and the
 * key field combo lists the header fields of record 22002's entity.
 */
package kd.hdtc.hrcc.formplugin.web.transferconf.baseconf;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import kd.bos.mvc.form.FormView;
import kd.hdtc.hrcc.formplugin.web.PageTestBase;

public class RelBaseEntityKeyFieldEditPluginTest extends PageTestBase {

    @Test
    public void saveNamesTheRecordAfterItsEntity() {
        FormView view = open("hrcc_relbaseentitykeyfield", null);
        view.setValue("bizentity", "demo_dept");
        view.setValue("keyfields", "number");
        view.invokeOperation("save");
        assertEquals("Department", view.getModel().getValue("name"));
    }

    @Test
    public void keyFieldComboListsAliasedHeaderFieldsWithoutMultiBasedata() {
        // Unlike the relation form's combo no entry fields appear, and per the test name
        // multi-basedata fields are also left out.
        FormView view = open("hrcc_relbaseentitykeyfield", 22002L);
        assertEquals(Arrays.asList("id", "number", "name", "signcount", "serialno"),
                MicroSimEntityRelEditPluginTest.items(view, "keyfields"));
    }
}
