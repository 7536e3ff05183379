// Stand-in for the kd.bos host: show parameter of a base-data page
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends BillShowParameter {
}
