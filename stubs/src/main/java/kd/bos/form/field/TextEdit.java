// Stand-in for the kd.bos host: the editor of a text field
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

public class TextEdit extends FieldEdit {
    private LocaleString caption;

    public void setCaption(LocaleString caption) { this.caption = caption; log("caption " + key + ": " + caption); }
    public LocaleString getCaption() { return caption; }
}
