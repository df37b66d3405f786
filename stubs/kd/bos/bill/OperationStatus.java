// Stand-in of the host platform: whether a bill form shows a new bill, edits one, or views it.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
