// Stand-in for the kd.bos host: a progress bar that ticks its listeners while started
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private int percent;
    private boolean started;

    public void addProgressListener(ProgresssListener listener) { listeners.add(listener); }
    public int getPercent() { return percent; }
    public void setPercent(int percent) { this.percent = percent; log("progress " + key + ": " + percent + "%"); }
    public void start() { started = true; log("progress " + key + ": start"); }
    public void stop() { started = false; log("progress " + key + ": stop"); }
    public boolean isStarted() { return started; }

    /** One tick: each listener may set the progress, which becomes the bar's percent. A stopped bar does not tick. */
    public void tick() {
        if (!started) { log("progress " + key + ": not started"); return; }
        for (ProgresssListener l : new ArrayList<>(listeners)) {
            ProgressEvent evt = new ProgressEvent(this);
            l.onProgress(evt);
            if (evt.getProgress() >= 0) { percent = evt.getProgress(); }
        }
        log("progress " + key + ": " + percent + "%");
    }
}
