// Stand-in for the kd.bos host: a text label
package kd.bos.form.control;

public class Label extends Control {
    private String text;

    public void setText(String text) { this.text = text; log("label " + key + ": " + text); }
    public String getText() { return text; }
}
