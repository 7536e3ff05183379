// Stand-in for the kd.bos host: builds query filters from a filter condition (plain: its text "field op value [and ...]")
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.service.IUserService;

public class FilterBuilder {
    private static final Pattern CLAUSE = Pattern.compile("([\\w.]+)\\s*(!=|<>|>=|<=|=|>|<|not like|like)\\s*'?(.*?)'?", Pattern.CASE_INSENSITIVE);
    private final FilterCondition condition;
    private FilterObject filterObject = new FilterObject("");
    private final List<QFilter> qFilters = new ArrayList<>();

    /**
     * The entity type and ignoreEmpty are ignored here; the platform's builder resolves the
     * condition's fields against the entity type.
     */
    public FilterBuilder(MainEntityType entityType, FilterCondition condition, boolean ignoreEmpty) { this.condition = condition; }

    public void setUserService(IUserService userService) { }

    /**
     * Parses only the condition's text and drops any clause CLAUSE cannot match; the platform
     * builds its filters from the condition's filter rows.
     */
    public void buildFilter(boolean flag) {
        String text = condition == null ? null : condition.getFilter();
        filterObject = new FilterObject(text == null ? "" : text);
        qFilters.clear();
        for (String part : filterObject.getFilter().split("(?i)\\s+and\\s+")) {
            Matcher m = CLAUSE.matcher(part.trim());
            if (m.matches()) { qFilters.add(new QFilter(m.group(1), m.group(2), m.group(3))); }
        }
    }

    public FilterObject getFilterObject() { return filterObject; }

    public List<QFilter> getQFilters() { return qFilters; }
}
