// Stand-in for the kd.bos host: big-integer field
package kd.bos.entity.property;

public class BigIntProp extends FieldProp {
    public BigIntProp(String name) { super(name, "bigint"); }
}
