// Stand-in for the kd.bos host: an event raised by a custom control
package kd.bos.form.events;

import java.util.EventObject;

public class CustomEventArgs extends EventObject {
    private final String eventName, eventArgs;

    public CustomEventArgs(Object source, String eventName, String eventArgs) {
        super(source);
        this.eventName = eventName;
        this.eventArgs = eventArgs;
    }
    public String getEventName() { return eventName; }
    public String getEventArgs() { return eventArgs; }
}
