// Stand-in for the kd.bos host: base of an application home page plug-in (help features)
package kd.bos.portal.plugin;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;

public class BizAppHomePlugin extends AbstractFormPlugin {
    public void knowledgeSearch() { ((FormView) getView()).log("knowledgeSearch"); }

    public Object getPageHelpCustomMenu(String key) {
        ((FormView) getView()).log("helpMenu: " + key);
        return null;
    }
}
