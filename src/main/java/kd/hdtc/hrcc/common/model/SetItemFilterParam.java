/*
 * One preset filter of a set item: field, field type and value (part of EntityOpenParam).
 */
package kd.hdtc.hrcc.common.model;

import java.io.Serializable;

/**
 * 设置项过滤参数
 */
public class SetItemFilterParam implements Serializable {

    /**
     * The elements of EntityOpenParam's filter list must be serializable for that object to
     * serialize as a whole.
     */
    private static final long serialVersionUID = 1L;

    private String filterField;

    /**
     * All three values stay plain strings. Reading filterValue according to filterFieldType is
     * left to the code that uses them.
     */
    private String filterFieldType;

    private String filterValue;

    public String getFilterField() {
        return filterField;
    }

    public void setFilterField(String filterField) {
        this.filterField = filterField;
    }

    public String getFilterFieldType() {
        return filterFieldType;
    }

    public void setFilterFieldType(String filterFieldType) {
        this.filterFieldType = filterFieldType;
    }

    public String getFilterValue() {
        return filterValue;
    }

    public void setFilterValue(String filterValue) {
        this.filterValue = filterValue;
    }
}
