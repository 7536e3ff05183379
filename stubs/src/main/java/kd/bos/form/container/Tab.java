// Stand-in for the kd.bos host: a tab control; its items are the tab pages in order
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {
    private final List<TabSelectListener> listeners = new ArrayList<>();
    private String currentTab;

    public void addTabSelectListener(TabSelectListener listener) { listeners.add(listener); }

    public String getCurrentTab() {
        return currentTab != null ? currentTab : (items.isEmpty() ? null : items.get(0).getKey());
    }

    public void activeTab(String tabKey) {
        currentTab = tabKey;
        log("tab " + key + ": " + tabKey);
    }

    /** The user selects a tab page: it becomes current and the listeners hear of it. */
    public void select(String tabKey) {
        currentTab = tabKey;
        for (TabSelectListener l : new ArrayList<>(listeners)) { l.tabSelected(new TabSelectEvent(this, tabKey)); }
    }
}
