// Stand-in for the kd.bos host: a control showing HTML
package kd.bos.form.control;

public class Html extends Control {
    private String content;

    public void setConent(String content) {
        this.content = content;
        String s = content == null ? "" : content.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
        log("html " + key + ": " + (s.length() > 80 ? s.substring(0, 80) + "..." : s));
    }
    public String getContent() { return content; }
}
