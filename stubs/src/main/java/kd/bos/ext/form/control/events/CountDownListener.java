// Stand-in for the kd.bos host: listener of a count-down reaching zero
package kd.bos.ext.form.control.events;

public interface CountDownListener {
    default void onCountDownEnd(CountDownEvent evt) { }
}
