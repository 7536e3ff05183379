// Stand-in for the kd.bos host: arguments of a list hyperlink click; cancel stops the default
package kd.bos.form.events;

public class HyperLinkClickArgs {
    private final HyperLinkClickEvent event;
    private boolean cancel;

    public HyperLinkClickArgs(HyperLinkClickEvent event) { this.event = event; }
    public String getFieldName() { return event.getFieldName(); }
    public HyperLinkClickEvent getHyperLinkClickEvent() { return event; }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
    public boolean isCancel() { return cancel; }
}
