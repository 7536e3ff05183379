// Stand-in for the kd.bos host: base of all page controls (key + owning view)
package kd.bos.form.control;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.mvc.form.FormView;

public class Control {
    protected String key;
    protected FormView view;

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public IFormView getView() { return view; }
    public void setView(IFormView view) { this.view = (FormView) view; }

    public void addClickListener(ClickListener listener) {
        if (view != null) { view.addClickListener(key, listener); }
    }

    protected void log(String line) {
        if (view != null) { view.log(line); }
    }
}
