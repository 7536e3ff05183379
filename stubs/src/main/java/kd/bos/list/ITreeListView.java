// Stand-in for the kd.bos host: the page of a list with a tree
package kd.bos.list;

import kd.bos.entity.datamodel.ITreeModel;

public interface ITreeListView extends IListView {
    ITreeModel getTreeModel();
}
