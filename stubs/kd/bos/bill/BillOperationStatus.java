// Stand-in of the host platform: the status a bill opens in.
package kd.bos.bill;

public enum BillOperationStatus {
    VIEW
}
