// Stand-in for the kd.bos host: text field
package kd.bos.entity.property;

public class TextProp extends FieldProp {
    public TextProp(String name) { super(name, "text"); }

    protected TextProp(String name, String type) { super(name, type); }
}
