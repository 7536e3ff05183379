// Stand-in for the kd.bos host: multi-language text field
package kd.bos.entity.property;

public class MuliLangTextProp extends TextProp {
    public MuliLangTextProp(String name) { super(name, "muliLangText"); }
}
