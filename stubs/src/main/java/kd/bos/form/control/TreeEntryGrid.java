// Stand-in for the kd.bos host: the grid showing a tree entry
package kd.bos.form.control;

public class TreeEntryGrid extends EntryGrid {
    private boolean collapse = true;

    public void setCollapse(boolean collapse) { this.collapse = collapse; }
    public boolean isCollapse() { return collapse; }
}
