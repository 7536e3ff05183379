// Stand-in for the kd.bos host: one value of a filter row
package kd.bos.entity.filter;

import java.io.Serializable;

public class FilterValue implements Serializable {
    public void setValue(Object value) { }
}
