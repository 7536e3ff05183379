// Stand-in for the kd.bos host: one progress-bar tick; the listener sets the new progress
package kd.bos.form.control.events;

import java.util.EventObject;

public class ProgressEvent extends EventObject {
    private int progress = -1;

    public ProgressEvent(Object source) { super(source); }
    public void setProgress(int progress) { this.progress = progress; }
    public int getProgress() { return progress; }
}
