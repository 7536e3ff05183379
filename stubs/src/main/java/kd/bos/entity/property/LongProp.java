// Stand-in for the kd.bos host: long field (ids and reference ids)
package kd.bos.entity.property;

public class LongProp extends FieldProp {
    public LongProp(String name) { super(name, "long"); }

    public boolean isRefId() { return false; }
}
