// Stand-in for the kd.bos host: listener of progress-bar ticks (the host spells it with three s)
package kd.bos.form.control.events;

public interface ProgresssListener {
    void onProgress(ProgressEvent evt);
}
