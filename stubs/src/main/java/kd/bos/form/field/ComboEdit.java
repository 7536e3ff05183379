// Stand-in for the kd.bos host: the editor of a combo field; keeps the items set at run time
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {
    private List<ComboItem> items = new ArrayList<>();

    public void setComboItems(List<ComboItem> comboItems) {
        items = comboItems == null ? new ArrayList<>() : new ArrayList<>(comboItems);
        log("combo " + key + ": " + items);
    }
    public List<ComboItem> getComboItems() { return items; }
}
