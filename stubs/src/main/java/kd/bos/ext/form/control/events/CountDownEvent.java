// Stand-in for the kd.bos host: a count-down reached zero
package kd.bos.ext.form.control.events;

import java.util.EventObject;

public class CountDownEvent extends EventObject {
    public CountDownEvent(Object source) { super(source); }
}
