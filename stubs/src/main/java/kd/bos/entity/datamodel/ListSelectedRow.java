// Stand-in for the kd.bos host: one selected list row
package kd.bos.entity.datamodel;

import java.io.Serializable;

public class ListSelectedRow implements Serializable {
    private final Object primaryKeyValue;

    public ListSelectedRow(Object primaryKeyValue) { this.primaryKeyValue = primaryKeyValue; }
    public Object getPrimaryKeyValue() { return primaryKeyValue; }
    @Override public String toString() { return String.valueOf(primaryKeyValue); }
}
