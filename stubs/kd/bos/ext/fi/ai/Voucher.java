// Stand-in of the host platform: a voucher made from a bill (its id and number).
package kd.bos.ext.fi.ai;

public class Voucher {
    private final long id;
    private final String voucherNo;

    public Voucher(long id, String voucherNo) {
        this.id = id;
        this.voucherNo = voucherNo;
    }

    public long getId() {
        return id;
    }

    public String getVoucherNo() {
        return voucherNo;
    }
}
