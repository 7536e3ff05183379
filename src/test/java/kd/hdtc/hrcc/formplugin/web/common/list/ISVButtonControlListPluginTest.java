/*
 * Checks that opening the base config list with confscene "0" shows only rows of that scene, while
 * opening it without the parameter shows rows of several scenes.
 */
package kd.hdtc.hrcc.formplugin.web.common.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.hdtc.hrcc.formplugin.web.PageTestBase;

public class ISVButtonControlListPluginTest extends PageTestBase {

    private static List<Object> pks(FormView list) {
        // Primary keys can come back as different Number types. Converting them to long lets them
        // be compared with literals such as 801L.
        return list.getListRows().stream().map(DynamicObject::getPkValue).map(pk -> (Object) ((Number) pk).longValue())
                .collect(Collectors.toList());
    }

    @Test
    public void sceneParameterNarrowsTheList() {
        FormView scene = open("hrcc_baseconfiglist", null, "confscene", "0");
        assertTrue(pks(scene).contains(801L) && !pks(scene).contains(803L));
        for (DynamicObject row : scene.getListRows()) {
            assertEquals("0", row.getString("confscene"));
        }
        // Without the parameter, rows 801, 803 and 804 all appear, so the narrowing above comes
        // from confscene alone.
        assertTrue(pks(open("hrcc_baseconfiglist", null)).containsAll(java.util.Arrays.asList(801L, 803L, 804L)));
    }
}
