/*
 * Runs the allocation for the operation's bills inside its transaction. Every reason returned by
 * AcaMatAllocHelper becomes an error line "billno: reason" in the operation result.
 */
package kd.macc.aca.opplugin.matalloc;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.macc.aca.algox.alloc.AcaMatAllocHelper;

/**
 * The operation op_allocate of the material allocation bills: allocates the bills; each bill that cannot be
 * allocated is an error of the operation.
 */
public class MatAllocateOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // The bill ids go in as a set, so a bill given twice is allocated once.
        Set<Long> ids = new HashSet<>();
        for (DynamicObject bill : e.getDataEntities()) {
            ids.add((Long) bill.getPkValue());
        }
        // Each entry of the reason map, keyed by bill number, becomes one error, and an empty map
        // adds none.
        AcaMatAllocHelper.doAlloc(ids, "1").getReasonMap().forEach((billno, reason) ->
                getOperationResult().addErrorInfo(new OperateErrorInfo(billno + ": " + reason)));
    }
}
