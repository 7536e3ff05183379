// Stand-in for the kd.bos host: a click on a hyperlink cell
package kd.bos.form.events;

import java.util.EventObject;

public class HyperLinkClickEvent extends EventObject {
    private final String fieldName;

    public HyperLinkClickEvent(Object source, String fieldName) {
        super(source);
        this.fieldName = fieldName;
    }
    public String getFieldName() { return fieldName; }
}
