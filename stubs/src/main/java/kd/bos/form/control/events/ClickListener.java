// Stand-in for the kd.bos host: listener of control clicks
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
    void click(EventObject evt);
}
