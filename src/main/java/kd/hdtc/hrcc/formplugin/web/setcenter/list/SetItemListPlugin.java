/*
 * Orders the configuration-item tree and its list by the index field ascending. initialize puts
 * the order into the tree model's query parameters once a tree list view exists, and setFilter
 * applies the same order to each list query.
 */
package kd.hdtc.hrcc.formplugin.web.setcenter.list;

import java.util.Map;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.TreeListModel;

/**
 * description: 业务配置项列表界面插件
 *
 */
public final class SetItemListPlugin extends AbstractTreeListPlugin {

    private static final Log LOG = LogFactory.getLog(SetItemListPlugin.class);

    @Override
    public void initialize() {
        super.initialize();
        if (this.getTreeListView() == null) {
            return;
        }
        ITreeModel treeModel = this.getTreeModel();
        // Other tree model kinds expose no query parameters here, so they keep their default
        // order.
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
