// Stand-in for the kd.bos host: an image control (clickable)
package kd.bos.form.control;

public class Image extends Control {
}
