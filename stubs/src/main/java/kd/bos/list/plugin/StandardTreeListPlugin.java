// Stand-in for the kd.bos host: the standard plug-in of a tree list
package kd.bos.list.plugin;

public class StandardTreeListPlugin extends AbstractTreeListPlugin {
}
