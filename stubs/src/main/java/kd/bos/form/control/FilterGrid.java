// Stand-in for the kd.bos host: the filter editor control
package kd.bos.form.control;

import kd.bos.entity.filter.FilterCondition;

public class FilterGrid extends Control {
    private String entityNumber;
    private FilterCondition condition;

    public void setEntityNumber(String entityNumber) { this.entityNumber = entityNumber; log("filter grid " + key + ": entity " + entityNumber); }
    public String getEntityNumber() { return entityNumber; }

    public void SetValue(FilterCondition condition) { this.condition = condition; log("filter grid " + key + " = " + condition.getFilter()); }

    public FilterGridState getFilterGridState() {
        if (condition == null) { condition = new FilterCondition(); }
        return new FilterGridState(condition);
    }

    public static class FilterGridState {
        private final FilterCondition filterCondition;

        public FilterGridState(FilterCondition filterCondition) { this.filterCondition = filterCondition; }
        public FilterCondition getFilterCondition() { return filterCondition; }
    }
}
