// Stand-in for the kd.bos host: the filters a list page opens with
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {
    private List<QFilter> qFilters = new ArrayList<>();
    private QFilter filter;

    public List<QFilter> getQFilters() { return qFilters; }
    public void setQFilters(List<QFilter> filters) { this.qFilters = filters == null ? new ArrayList<>() : new ArrayList<>(filters); }
    public QFilter getFilter() { return filter; }
    public void setFilter(QFilter filter) { this.filter = filter; }
}
