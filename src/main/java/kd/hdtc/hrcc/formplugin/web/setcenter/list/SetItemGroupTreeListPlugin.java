/*
 * Makes the group tree and its list sort by the index field ascending. initialize writes the order
 * into the tree model's query parameters, and setFilter sets the same order on every list query.
 */
package kd.hdtc.hrcc.formplugin.web.setcenter.list;

import java.util.Map;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.mvc.list.TreeListModel;

/**
 * description: 业务配置项二级树组菜单
 *
 */
public class SetItemGroupTreeListPlugin extends StandardTreeListPlugin {
    @Override
    public void initialize() {
        super.initialize();
        // Without a tree list view there is no tree to order, so setup stops after the base class.
        if (this.getTreeListView() == null) {
            return;
        }
        ITreeModel treeModel = this.getTreeModel();
        if (treeModel instanceof TreeListModel) {
            TreeListModel treeListModel = (TreeListModel) treeModel;
            Map<String, Object> queryParas = treeListModel.getQueryParas();
            queryParas.put("order", "index asc");
            treeListModel.setQueryParas(queryParas);
        }
    }

    public void setFilter(SetFilterEvent e) {
        e.setOrderBy("index asc");
    }
}
