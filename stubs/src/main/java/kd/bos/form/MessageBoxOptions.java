// Stand-in for the kd.bos host: buttons of a message box
package kd.bos.form;

public enum MessageBoxOptions { OK, OKCancel }
