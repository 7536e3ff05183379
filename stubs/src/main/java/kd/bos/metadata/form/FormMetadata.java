// Stand-in for the kd.bos host: a form's runtime metadata (its top-level layout items)
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

public class FormMetadata {
    private final String id;
    private final List<ControlAp<?>> items = new ArrayList<>();

    public FormMetadata(String id) { this.id = id; }

    public String getId() { return id; }

    public List<ControlAp<?>> getItems() { return items; }
}
