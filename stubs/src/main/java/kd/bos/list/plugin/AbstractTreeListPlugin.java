// Stand-in for the kd.bos host: base of plug-ins of lists with a tree
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.list.ITreeListView;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin {
    public ITreeListView getTreeListView() { return (ITreeListView) getView(); }

    public ITreeModel getTreeModel() { return getTreeListView().getTreeModel(); }
}
