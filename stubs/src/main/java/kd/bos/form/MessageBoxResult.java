// Stand-in for the kd.bos host: the answer to a message box
package kd.bos.form;

public enum MessageBoxResult { Yes, No, Cancel }
