// Stand-in for the kd.bos host: a form's runtime metadata (its top-level layout items)
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

public class FormMetadata {
    private final List<ControlAp<?>> items = new ArrayList<>();

    public List<ControlAp<?>> getItems() { return items; }
}
