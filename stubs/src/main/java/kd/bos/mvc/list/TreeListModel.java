// Stand-in for the kd.bos host: the tree model of a tree list (query parameters such as "order")
package kd.bos.mvc.list;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.ITreeModel;

public class TreeListModel implements ITreeModel {
    private Map<String, Object> queryParas = new HashMap<>();

    public Map<String, Object> getQueryParas() { return queryParas; }
    public void setQueryParas(Map<String, Object> queryParas) { this.queryParas = queryParas == null ? new HashMap<>() : queryParas; }
}
