// Stand-in for the kd.bos host: the open pages of the session, by page id
package kd.bos.mvc;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();
    private final Map<String, IFormView> views = new HashMap<>();

    public static SessionManager getCurrent() { return CURRENT; }
    public IFormView getView(String pageId) { return pageId == null ? null : views.get(pageId); }
    public void register(String pageId, IFormView view) { views.put(pageId, view); }
    public void unregister(String pageId) { views.remove(pageId); }
}
