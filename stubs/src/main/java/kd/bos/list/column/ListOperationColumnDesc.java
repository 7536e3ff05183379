// Stand-in for the kd.bos host: description of a list's operation column
package kd.bos.list.column;

public class ListOperationColumnDesc {
}
