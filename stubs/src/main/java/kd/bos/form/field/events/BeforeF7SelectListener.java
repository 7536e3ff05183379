// Stand-in for the kd.bos host: listener raised before a reference field's F7 list opens
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent evt);
}
