// Stand-in for the kd.bos host: kinds of message dialogs
package kd.bos.form;

public enum MessageTypes { Default }
