// Stand-in for the kd.bos host: a control holding other controls
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.control.Control;

public class Container extends Control {
    protected final List<Control> items = new ArrayList<>();

    public List<Control> getItems() { return items; }

    public void deleteControls(String... keys) {
        items.removeIf(c -> Arrays.asList(keys).contains(c.getKey()));
        if (view != null) { view.deleteControls(keys); }
    }
}
