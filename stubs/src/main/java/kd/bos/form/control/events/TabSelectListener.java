// Stand-in for the kd.bos host: listener of tab selection
package kd.bos.form.control.events;

public interface TabSelectListener {
    void tabSelected(TabSelectEvent evt);
}
