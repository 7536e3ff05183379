// Stand-in for the kd.bos host: the grid showing a tree entry
package kd.bos.form.control;

public class TreeEntryGrid extends EntryGrid {
    public void setCollapse(boolean collapse) { }
}
