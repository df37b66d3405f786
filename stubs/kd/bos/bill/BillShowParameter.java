// Stand-in of the host platform: what a bill form is opened with.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private Object pkId;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public void setStatus(OperationStatus status) {
        setStatusValue(status);
    }

    public void setBillStatus(BillOperationStatus status) {
        setStatusValue(OperationStatus.valueOf(status.name()));
    }
}
