// Stand-in for the kd.bos host: listener of entry-grid cell clicks
package kd.bos.form.control.events;

public interface CellClickListener {
    void cellClick(CellClickEvent evt);
    void cellDoubleClick(CellClickEvent evt);
}
