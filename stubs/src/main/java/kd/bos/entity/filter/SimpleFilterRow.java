// Stand-in for the kd.bos host: one row of a grid's default filter
package kd.bos.entity.filter;

import java.io.Serializable;
import java.util.List;

public class SimpleFilterRow implements Serializable {
    public SimpleFilterRow(String leftBracket, String compareType, String fieldName, String rightBracket, String logic, List<FilterValue> value) { }
}
