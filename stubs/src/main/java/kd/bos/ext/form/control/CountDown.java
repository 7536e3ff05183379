// Stand-in for the kd.bos host: a count-down control
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.ext.form.control.events.CountDownEvent;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.form.control.Control;

public class CountDown extends Control {
    private final List<CountDownListener> listeners = new ArrayList<>();
    private int duration;
    private boolean running;

    public void addCountDownListener(CountDownListener listener) { listeners.add(listener); }
    public void setDuration(int seconds) { duration = seconds; }
    public int getDuration() { return duration; }
    public void start() { running = true; log("countdown " + key + ": start " + duration + "s"); }
    public void pause() { running = false; log("countdown " + key + ": pause"); }
    public boolean isRunning() { return running; }

    /** The count-down reached zero: the listeners hear of it. A paused count-down does not end. */
    public void fireEnd() {
        if (!running) { log("countdown " + key + ": paused"); return; }
        running = false;
        for (CountDownListener l : new ArrayList<>(listeners)) { l.onCountDownEnd(new CountDownEvent(this)); }
    }
}
