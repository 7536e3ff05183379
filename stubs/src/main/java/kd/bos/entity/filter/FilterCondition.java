// Stand-in for the kd.bos host: a filter grid's condition (JSON-serializable)
package kd.bos.entity.filter;

import java.io.Serializable;

public class FilterCondition implements Serializable {
    private String filter;

    public String getFilter() { return filter; }

    public void setFilter(String filter) { this.filter = filter; }
}
