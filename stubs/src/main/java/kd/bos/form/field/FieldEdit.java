// Stand-in for the kd.bos host: the editor control of a field
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    public void setVisible(String key, Boolean visible) {
        if (view != null) { view.setVisible(visible, key == null || key.isEmpty() ? this.key : key); }
    }
}
