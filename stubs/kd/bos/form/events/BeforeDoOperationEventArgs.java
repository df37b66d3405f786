// Stand-in of the host platform: before an operation runs; cancelling stops it. The source is the FormOperate.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class BeforeDoOperationEventArgs extends EventObject {
    private final ListSelectedRowCollection selected;
    private boolean cancel;

    public BeforeDoOperationEventArgs(Object source, ListSelectedRowCollection selected) {
        super(source);
        this.selected = selected;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public boolean isCancel() {
        return cancel;
    }

    public ListSelectedRowCollection getListSelectedData() {
        return selected;
    }
}
