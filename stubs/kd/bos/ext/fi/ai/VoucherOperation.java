// Stand-in of the host platform: what was done to the vouchers of bills.
package kd.bos.ext.fi.ai;

public enum VoucherOperation {
    Create, Delete, Submit, AdjustBillno
}
