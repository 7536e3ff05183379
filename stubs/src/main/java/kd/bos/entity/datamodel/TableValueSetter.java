// Stand-in for the kd.bos host: values for a batch of new entry rows (field, value, row)
package kd.bos.entity.datamodel;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

public class TableValueSetter {
    private final Map<Integer, Map<String, Object>> rows = new TreeMap<>();

    public TableValueSetter(String... fields) { }

    public void set(String field, Object value, int row) {
        rows.computeIfAbsent(row, r -> new LinkedHashMap<>()).put(field, value);
    }

    /** Row index -> field values, by ascending row. */
    public Map<Integer, Map<String, Object>> getRows() { return rows; }
}
