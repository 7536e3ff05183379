// Stand-in for the kd.bos host: a layout item of a form
package kd.bos.metadata.form;

public class ControlAp<T> {
    private final String key;

    public ControlAp(String key) { this.key = key; }

    public String getKey() { return key; }
}
