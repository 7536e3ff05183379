// Stand-in for the kd.bos host: status of a page (new, edit, view)
package kd.bos.bill;

public enum OperationStatus { ADDNEW, EDIT, VIEW }
