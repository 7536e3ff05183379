// Stand-in for the kd.bos host: listener of toolbar item clicks
package kd.bos.form.control.events;

public interface ItemClickListener {
    void itemClick(ItemClickEvent evt);
}
