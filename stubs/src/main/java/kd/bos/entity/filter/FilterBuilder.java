// Stand-in for the kd.bos host: builds query filters from a filter condition (plain: keeps the condition's text)
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.service.IUserService;

public class FilterBuilder {
    private final FilterCondition condition;
    private FilterObject filterObject = new FilterObject("");
    private final List<QFilter> qFilters = new ArrayList<>();

    public FilterBuilder(MainEntityType entityType, FilterCondition condition, boolean ignoreEmpty) { this.condition = condition; }

    public void setUserService(IUserService userService) { }

    public void buildFilter(boolean flag) {
        String text = condition == null ? null : condition.getFilter();
        filterObject = new FilterObject(text == null ? "" : text);
    }

    public FilterObject getFilterObject() { return filterObject; }

    public List<QFilter> getQFilters() { return qFilters; }
}
