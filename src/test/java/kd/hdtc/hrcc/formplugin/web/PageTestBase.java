/*
 * Base class for the page tests: before each test it points the record store at example/data, and
 * it offers helpers that open a form with flat key/value parameters and read the latest
 * notification.
 */
package kd.hdtc.hrcc.formplugin.web;

import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;

import kd.bos.mvc.form.FormView;
import kd.bos.orm.store.RecordStore;

/**
 * Opens pages through the stand-in host on the example's data folder, reset before each test.
 */
public abstract class PageTestBase {

    @Before
    public void resetStore() {
        RecordStore.setDataDir(Paths.get("example/data"));
    }

    protected static FormView open(String formId, Object pk, Object... params) {
        Map<String, Object> map = new HashMap<>();
        // Parameters are read in pairs. An odd trailing element has no partner and is dropped, so
        // ("a", 1, "b") gives {a=1}.
        for (int i = 0; i + 1 < params.length; i += 2) {
            map.put((String) params[i], params[i + 1]);
        }
        return FormView.open(formId, map, pk);
    }

    protected static String lastNotification(FormView view) {
        // Returns null instead of throwing when the view has shown no notification yet.
        return view.getNotifications().isEmpty() ? null : view.getNotifications().get(view.getNotifications().size() - 1);
    }
}
