// Stand-in of the host platform: the voucher engine, plain. It makes a voucher (id and number) for each bill, one
// for the bills of one source bill, keeps bill -> voucher in the tracker ai_daptracker, and after every voucher
// operation calls the write-back registered for the bill's entity in the metadata ("writeback <entity> <class>").
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.fi.ai.AbstractDapWriteBackImpl;
import kd.bos.ext.fi.ai.Voucher;
import kd.bos.ext.fi.ai.VoucherOperation;
import kd.bos.orm.query.QFilter;

public final class Dap {
    private Dap() {
    }

    /** The operation generatevoucher: a new voucher for each bill, one shared by the bills of one (non-zero) source
     * bill; fails, making none, when a bill has one. */
    public static OperationResult generate(String entity, List<DynamicObject> bills) {
        if (bills.isEmpty()) {
            return new OperationResult(false, "no bill is selected");
        }
        for (DynamicObject bill : bills) {
            if (!tracker(entity, List.of(bill.getPkValue())).isEmpty()) {
                return new OperationResult(false, "bill " + bill.getPkValue() + " already has a voucher");
            }
        }
        Map<Long, Voucher> billToVch = new LinkedHashMap<>();
        Map<Long, DynamicObject> bySource = new HashMap<>();
        for (DynamicObject bill : bills) {
            DynamicObject row = new DynamicObject(Meta.entity("ai_daptracker"));
            row.set("billtype", entity);
            row.set("sourcebillid", bill.getPkValue());
            long source = bill.getLong("sourcebillid");
            DynamicObject shared = source == 0L ? null : bySource.putIfAbsent(source, row);
            row.set("voucherid", shared == null ? Store.genId() : shared.getLong("voucherid"));
            row.set("voucherno", shared == null ? Orm.newNumber("gl_voucher") : shared.getString("voucherno"));
            Orm.save(row);
            Out.print("voucher " + row.getString("voucherno") + " id=" + row.getLong("voucherid") + " for " + entity
                    + " " + bill.getPkValue());
            billToVch.put(bill.getLong("id"), voucher(row));
        }
        writeBack(entity, VoucherOperation.Create, billToVch);
        return new OperationResult(true, null);
    }

    /** The runner's "voucher delete|submit|renumber", on every bill of the bills' vouchers: a delete is validated
     * first and refused with the write-back's texts; submit gives each voucher a new number, renumber the number
     * given. */
    public static void run(String action, String entity, List<Object> billIds, String number) {
        Set<Long> vouchers = new LinkedHashSet<>();
        tracker(entity, billIds).forEach(row -> vouchers.add(row.getLong("voucherid")));
        List<DynamicObject> rows = Orm.load("ai_daptracker", new QFilter("voucherid", "in", vouchers).toArray(),
                "sourcebillid");
        Map<Long, Voucher> billToVch = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            billToVch.put(row.getLong("sourcebillid"), voucher(row));
        }
        if (billToVch.isEmpty()) {
            Out.print("voucher " + action + ": no voucher");
            return;
        }
        AbstractDapWriteBackImpl writeBack = writeBack(entity);
        if (action.equals("delete")) {
            Map<Long, String> refused = writeBack == null ? null
                    : writeBack.validate(VoucherOperation.Delete, entity, billToVch);
            if (refused != null && !refused.isEmpty()) {
                refused.forEach((bill, text) -> Out.print("voucher delete refused: " + entity + " " + bill + ": "
                        + text));
                return;
            }
            writeBack(entity, VoucherOperation.Delete, billToVch);
            rows.forEach(Orm::delete);
            Out.print("vouchers deleted: " + vouchers.size());
            return;
        }
        Map<Long, String> numbers = new HashMap<>();
        for (DynamicObject row : rows) {
            row.set("voucherno", action.equals("submit")
                    ? numbers.computeIfAbsent(row.getLong("voucherid"), id -> Orm.newNumber("gl_voucher")) : number);
            Orm.save(row);
            Out.print("voucher " + row.getString("voucherno") + " id=" + row.getLong("voucherid") + " for " + entity
                    + " " + row.getLong("sourcebillid"));
            billToVch.put(row.getLong("sourcebillid"), voucher(row));
        }
        writeBack(entity, action.equals("submit") ? VoucherOperation.Submit : VoucherOperation.AdjustBillno, billToVch);
    }

    private static List<DynamicObject> tracker(String entity, List<Object> billIds) {
        List<Long> ids = new ArrayList<>();
        billIds.forEach(id -> ids.add(DynamicObject.toLong(id)));
        QFilter filter = new QFilter("billtype", "=", entity).and("sourcebillid", "in", ids);
        return Orm.load("ai_daptracker", filter.toArray(), "sourcebillid");
    }

    private static Voucher voucher(DynamicObject row) {
        return new Voucher(row.getLong("voucherid"), row.getString("voucherno"));
    }

    private static void writeBack(String entity, VoucherOperation operation, Map<Long, Voucher> billToVch) {
        AbstractDapWriteBackImpl writeBack = writeBack(entity);
        if (writeBack != null) {
            writeBack.writeBack(operation, entity, billToVch);
        }
    }

    private static AbstractDapWriteBackImpl writeBack(String entity) {
        String className = Meta.writeBack(entity);
        if (className == null) {
            return null;
        }
        try {
            return (AbstractDapWriteBackImpl) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create write-back " + className, e);
        }
    }
}
