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
    private boolean running, ended;

    public void addCountDownListener(CountDownListener listener) { listeners.add(listener); }
    /** A count-down that has ended starts again when its duration is set; a paused one stays paused. */
    public void setDuration(int seconds) { duration = seconds; if (ended) { start(); } }
    public int getDuration() { return duration; }
    public void start() { running = true; ended = false; log("countdown " + key + ": start " + duration + "s"); }
    public void pause() { running = false; ended = false; log("countdown " + key + ": pause"); }
    public boolean isRunning() { return running; }

    /** The count-down reached zero: the listeners hear of it. A paused count-down does not end. */
    public void fireEnd() {
        if (!running) { log("countdown " + key + ": paused"); return; }
        running = false;
        ended = true;
        for (CountDownListener l : new ArrayList<>(listeners)) { l.onCountDownEnd(new CountDownEvent(this)); }
    }
}
