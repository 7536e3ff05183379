// Stand-in for the kd.bos host: kinds of confirm boxes (4th argument of the long showConfirm)
package kd.bos.form;

public enum ConfirmTypes { Default }
