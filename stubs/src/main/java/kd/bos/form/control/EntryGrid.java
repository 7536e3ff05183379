// Stand-in for the kd.bos host: the grid showing an entry
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.field.FieldEdit;

public class EntryGrid extends Control {
    private final List<CellClickListener> cellClickListeners = new ArrayList<>();
    private final List<FieldEdit> fieldEdits = new ArrayList<>();
    private final Map<String, Object> columnProperties = new LinkedHashMap<>();
    private int[] selectRows = new int[0];

    public void addCellClickListener(CellClickListener listener) { cellClickListeners.add(listener); }

    public void fireCellClick(String fieldKey, int row) {
        for (CellClickListener l : new ArrayList<>(cellClickListeners)) { l.cellClick(new CellClickEvent(this, fieldKey, row)); }
    }

    public void setColumnProperty(String colKey, String prop, Object value) {
        columnProperties.put(colKey + "." + prop, value);
        log("column " + key + "." + colKey + " " + prop + " = " + value);
    }

    public Map<String, Object> getColumnProperties() { return columnProperties; }
    public List<FieldEdit> getFieldEdits() { return fieldEdits; }
    public int[] getSelectRows() { return selectRows.clone(); }
    public void setSelectRows(int... rows) { selectRows = rows == null ? new int[0] : rows.clone(); }

    /** The host filters the grid's data by the rows; the stand-in's grid shows the whole entry. */
    public Object getGridDataByDefaultFilterRow(List<SimpleFilterRow> rows) { return null; }
}
