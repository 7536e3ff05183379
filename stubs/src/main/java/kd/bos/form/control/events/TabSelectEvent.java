// Stand-in for the kd.bos host: the user selected a tab page
package kd.bos.form.control.events;

import java.util.EventObject;

public class TabSelectEvent extends EventObject {
    private final String tabKey;

    public TabSelectEvent(Object source, String tabKey) { super(source); this.tabKey = tabKey; }
    public String getTabKey() { return tabKey; }
}
