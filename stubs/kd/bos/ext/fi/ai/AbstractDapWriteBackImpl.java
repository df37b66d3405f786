// Stand-in of the host platform: the base of the write-backs the voucher engine calls after voucher operations
// on bills (standin.Dap).
package kd.bos.ext.fi.ai;

import java.util.Map;

import kd.bos.db.DBRoute;

public abstract class AbstractDapWriteBackImpl {
    public abstract void writeBack(VoucherOperation operation, String billEntityNumber, Map<Long, Voucher> billToVch);

    /** Bill id to the reason the operation is refused; null or empty when nothing is refused. */
    public Map<Long, String> validate(VoucherOperation operation, String billEntityNumber,
                                      Map<Long, Voucher> billToVch) {
        return null;
    }

    protected abstract DBRoute getDBRoute();

    protected abstract String getVchStatusField();

    protected abstract Object getVchEnableStatus();

    protected abstract Object getVchDisableStatus();
}
