// Stand-in for the kd.bos host: the built filter of a FilterBuilder
package kd.bos.entity.filter;

public class FilterObject {
    private final String filter;

    public FilterObject(String filter) { this.filter = filter; }

    public String getFilter() { return filter; }
}
