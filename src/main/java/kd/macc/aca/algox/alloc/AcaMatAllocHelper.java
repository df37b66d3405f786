/*
 * Imports material usage lines into material allocation bills and spreads each common bill's
 * quantity and amount over cost objects by the standard values of its driver. toAlloc and
 * importAndAlloc run MatAllocBiz.importBills for each cost account and pass the ids of the common
 * bills to doAlloc. doAlloc loads those bills, skips direct and confirmed ones, and calls allocate
 * on each. allocate checks the bill, queries the standard values and hands them to spread, which
 * rebuilds the rows and sets elements and prices. Failures gather in one AllocResult keyed by bill
 * number; material and total errors also write a cad_allocreport row before the allocated bills
 * are saved together.
 */
package kd.macc.aca.algox.alloc;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.aca.algox.alloc.output.AllocResult;
import kd.macc.aca.algox.enums.ScaAllocEnum;
import kd.macc.aca.business.matalloc.MatAllocBiz;
import kd.macc.cad.common.helper.ElementHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;

/**
 * Allocation of the material allocation bills (aca_matalloc): a common-material bill's quantity and amount are
 * spread over the cost objects in proportion to the standard values of its cost driver (cad_costdrivervalue of the
 * bill's cost account, period, driver and allocation dimension, for cost objects of the bill's cost centre). A bill
 * that cannot be allocated for an error is written to the allocation report (cad_allocreport).
 */
public class AcaMatAllocHelper {

    /**
     * Resource project used for every message this class loads through ResManager.
     */
    private static final String PROJECT = "macc-aca-algox";

    /** Imports the current period's material usage of each cost account into bills and allocates the common ones. */
    public static AllocResult toAlloc(List<Map<String, Object>> costAccountList, String progressId, Object third) {
        List<DynamicObject> bills = new ArrayList<>();
        // The lambda reads the cost account id from the map itself, so each map must hold
        // "costaccountId" as a Long; importAndAlloc fills bills, and this method only counts them.
        AllocResult result = importAndAlloc(costAccountList,
                costAccount -> MatAllocBiz.getMatUseLines(costAccount, (Long) costAccount.get("costaccountId")), bills);
        // An empty reason map means no line was skipped and no common bill failed; the count also
        // includes direct bills, which needed no allocation.
        if (result.getReasonMap().isEmpty()) {
            result.getReasonMap().put("success", String.format(ResManager.loadKDString("引入并分配%s张单据。",
                    "AcaMatAllocHelper_0", PROJECT), bills.size()));
            return result;
        }
        // Any reason marks the run failed, even a skipped confirmed bill when every allocation
        // succeeded.
        result.setSuccess(false);
        List<String[]> errors = new ArrayList<>();
        String title = ResManager.loadKDString("材料耗用分配", "AcaMatAllocHelper_5", PROJECT);
        // Each reason becomes one {title, level, text} row; for example, bill MA001 without a
        // driver gives {title, "Error", "MA001: " + message}.
        result.getReasonMap().forEach((billno, reason) -> errors.add(new String[]{title, "Error", billno + ": " + reason}));
        result.setErrorList(errors);
        return result;
    }

    /**
     * Imports the usage lines that each cost-account map gives into bills of that map and allocates the common ones;
     * the bills made are added to bills, and the reasons of those skipped or not allocated are in the result.
     */
    public static AllocResult importAndAlloc(List<Map<String, Object>> costAccounts,
                                             Function<Map<String, Object>, List<DynamicObject>> lines,
                                             List<DynamicObject> bills) {
        // One map is shared across all cost accounts, so skip reasons from every account end up
        // together, keyed by bill number.
        Map<String, String> skipped = new HashMap<>();
        for (Map<String, Object> costAccount : costAccounts) {
            // importBills saves the bills before returning, so they already carry the ids that
            // getCommonIds collects.
            bills.addAll(MatAllocBiz.importBills(costAccount, lines.apply(costAccount), skipped));
        }
        // Only bills without a cost object are allocated, because direct bills got their single
        // row during import.
        AllocResult result = doAlloc(MatAllocBiz.getCommonIds(bills), "1");
        // Skip reasons are merged after the allocation reasons, so the skip reason wins when the
        // bill number is the same.
        result.getReasonMap().putAll(skipped);
        return result;
    }

    /** Allocates the bills again. */
    public static AllocResult doAlloc(Set<Long> matAllocIds) {
        // Alloc type "1" is the same value the import path passes, and it ends up in any report
        // row.
        return doAlloc(matAllocIds, "1");
    }

    /**
     * Allocates the common bills among these that are not confirmed, each by its cost driver, and saves them. A bill
     * without a driver or standard values stays as it is: its bill number goes into the reasons and the result
     * fails. The allocation type is the kind of run the allocation report records.
     */
    public static AllocResult doAlloc(Set<Long> matAllocIds, String allocType) {
        AllocResult result = new AllocResult();
        DynamicObject[] bills = BusinessDataServiceHelper.load("aca_matalloc", "id",
                new QFilter("id", "in", matAllocIds).toArray());
        List<DynamicObject> allocated = new ArrayList<>();
        for (DynamicObject bill : bills) {
            // Direct and confirmed bills are left out silently: no reason is recorded and they are
            // not saved.
            if (bill.getLong("costobject.id") != 0L
                    || ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue().equals(bill.getString("allocstatus"))) {
                continue;
            }
            // allocate changes a bill only when it succeeds, so failed bills stay out of the save
            // list and keep their stored rows.
            if (allocate(bill, result, allocType)) {
                allocated.add(bill);
            }
        }
        // One save covers all allocated bills; report rows for failed bills were already saved
        // inside allocate.
        SaveServiceHelper.save(allocated.toArray(new DynamicObject[0]));
        return result;
    }

    /** Allocates the form's bill by its current cost driver and allocation dimension and saves it; without standard
     * values the stored bill stays as it is. */
    public static AllocResult doAlloc(DynamicObject matAllocBill) {
        AllocResult result = new AllocResult();
        // The form's bill is used as it stands in memory, so an unsaved change of driver or
        // dimension takes part; on failure nothing is saved and the bill is left unchanged.
        if (allocate(matAllocBill, result, "1")) {
            SaveServiceHelper.save(new DynamicObject[]{matAllocBill});
        }
        return result;
    }

    /** Clears the allocation of these bills (not confirmed, common): their rows go and they are not allocated. */
    public static void setMatAllocStdNull(Set<Long> matAllocIds) {
        QFilter filter = new QFilter("id", "in", matAllocIds);
        // The query already excludes confirmed and direct bills, so those keep their rows.
        filter.and("allocstatus", "!=", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue());
        filter.and("costobject", "=", 0L);
        DynamicObject[] bills = BusinessDataServiceHelper.load("aca_matalloc", "id", filter.toArray());
        for (DynamicObject bill : bills) {
            // Rows and status are reset but the cost driver stays, so a later doAlloc can allocate
            // the bill again.
            bill.getDynamicObjectCollection("entryentity").clear();
            bill.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_UNALLOC.getValue());
        }
        SaveServiceHelper.save(bills);
    }

    /** Whether returned (rework) material is allocated to the cost objects of its own material. */
    public static boolean getIsReworkAllocSelf() {
        // Only the exact string "true" turns this on; a missing parameter falls back to "false".
        return "true".equals(CadBgParamUtils.getCadBgParamForString("reworkAllocSelf", "false"));
    }

    /** Spreads the bill over the standard values of its driver into new rows; false when it cannot. */
    private static boolean allocate(DynamicObject bill, AllocResult result, String allocType) {
        String billno = bill.getString("billno");
        // Checked first because the query below needs the driver id.
        if (bill.getDynamicObject("costdriver") == null) {
            return fail(result, billno, ResManager.loadKDString("分配标准为空，请先选择分配标准。", "AcaMatAllocHelper_1", PROJECT));
        }
        QFilter filter = new QFilter("costaccount", "=", bill.getLong("costaccount.id"));
        filter.and("period", "=", bill.getLong("period.id"));
        filter.and("costdriver", "=", bill.getLong("costdriver.id"));
        // A null allocation dimension is matched as an empty string, so a bill without one finds
        // the values stored with an empty dimension.
        filter.and("allocdim", "=", bill.getString("allocdim") == null ? "" : bill.getString("allocdim"));
        // Zero values are excluded and so get no row; negative values pass and count toward the
        // total.
        filter.and("value", "!=", BigDecimal.ZERO);
        // When the bill has no cost centre, cost objects of every cost centre take part.
        if (bill.getLong("costcenter.id") != 0L) {
            filter.and("costobject.costcenter", "=", bill.getLong("costcenter.id"));
        }
        // Ordering by cost object fixes the row order, and with it which of several equal largest
        // values receives the rounding rest.
        DynamicObjectCollection values = QueryServiceHelper.query("cad_costdrivervalue",
                "costobject, costobject.material material, value", filter.toArray(), "costobject");
        // This failure and the missing driver only record a reason; neither writes a report row.
        if (values.isEmpty()) {
            return fail(result, billno, ResManager.loadKDString("没有符合的分配标准值。", "AcaMatAllocHelper_2", PROJECT));
        }
        // The sum of all values is the denominator of every row's rate.
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject value : values) {
            total = total.add(value.getBigDecimal("value"));
        }
        DynamicObject material = bill.getDynamicObject("material");
        // Material is checked before the total, so a bill with both problems reports the missing
        // material.
        String error = material == null ? ResManager.loadKDString("物料为空。", "AcaMatAllocHelper_3", PROJECT)
                : total.signum() <= 0 ? ResManager.loadKDString("分配标准值总和不能小于或等于0。", "AcaMatAllocHelper_4", PROJECT)
                : null;
        if (error != null) {
            // The report row is saved immediately, whether or not the bill itself is saved later.
            report(bill, allocType, error);
            result.setReportContainError(true);
            return fail(result, billno, error);
        }
        // This point is reached only with at least one value and a positive total, which spread
        // relies on for its division and for a non-null largest row.
        spread(bill, values, total);
        // The bill is marked automatic, allocated and common, whatever these fields held before.
        bill.set("alloctype", ScaAllocEnum.ALLOCTYPE_AUTO.getValue());
        bill.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue());
        bill.set("usetype", ScaAllocEnum.USETYPE_PUBLIC.getValue());
        // The allocation date and the current user record this run.
        bill.set("allocatedate", new Date());
        bill.set("alloctor", RequestContext.get().getCurrUserId());
        return true;
    }

    /** New rows, one per cost object: qty and amount by value / total, the rounding rest on the last largest row. */
    private static void spread(DynamicObject bill, DynamicObjectCollection values, BigDecimal total) {
        // Quantity scale comes from the material's base unit and amount scale from the bill's
        // currency.
        int qtyScale = bill.getInt("material.baseunit.precision");
        int amtScale = bill.getInt("currency.amtprecision");
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
        // Old rows are dropped so the new allocation replaces them completely.
        rows.clear();
        BigDecimal qtyRest = bill.getBigDecimal("useqty");
        BigDecimal amountRest = bill.getBigDecimal("useamount");
        DynamicObject largest = null;
        for (DynamicObject value : values) {
            // The rate is rounded to 12 places; for example, values 1, 1 and 1 with total 3 give
            // 0.333333333333 each.
            BigDecimal rate = value.getBigDecimal("value").divide(total, 12, RoundingMode.HALF_UP);
            DynamicObject row = rows.addNew();
            row.set("costobejctentry", value.getLong("costobject"));
            row.set("costobjectmat", value.getLong("material"));
            row.set("allocvalue", value.getBigDecimal("value"));
            // Each share is rounded on its own; with use qty 10 and quantity scale 2, each of
            // those three rows gets 3.33.
            row.set("qty", bill.getBigDecimal("useqty").multiply(rate).setScale(qtyScale, RoundingMode.HALF_UP));
            row.set("amount", bill.getBigDecimal("useamount").multiply(rate).setScale(amtScale, RoundingMode.HALF_UP));
            // The rests start at the bill totals and lose each rounded share, which leaves 0.01 of
            // qty in that example.
            qtyRest = qtyRest.subtract(row.getBigDecimal("qty"));
            amountRest = amountRest.subtract(row.getBigDecimal("amount"));
            // Using <= lets a later row with an equal value replace the earlier one, so the last
            // of the largest values wins ties.
            if (largest == null || largest.getBigDecimal("allocvalue").compareTo(row.getBigDecimal("allocvalue")) <= 0) {
                largest = row;
            }
        }
        // The rest is added to that row so the rows sum exactly to use qty and use amount; in the
        // example the third row becomes 3.34.
        largest.set("qty", largest.getBigDecimal("qty").add(qtyRest));
        largest.set("amount", largest.getBigDecimal("amount").add(amountRest));
        // Prices are computed after the rest is added, so the adjusted row's price matches its
        // final qty and amount.
        setElementsAndPrices(bill);
    }

    /** Gives each row of the bill the material's default element and sub-element, and its price (amount / qty). */
    public static void setElementsAndPrices(DynamicObject bill) {
        int priceScale = bill.getInt("currency.priceprecision");
        long materialId = bill.getLong("material.id");
        // This gives the default element pair for the material in the bill's org; when it is null,
        // the rows keep whatever elements they already have.
        Long[] elements = ElementHelper.getDefSubEles(bill.getLong("org.id"), Set.of(materialId)).get(materialId);
        for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
            if (elements != null) {
                row.set("elemententry", elements[0]);
                row.set("subelemententry", elements[1]);
            }
            BigDecimal qty = row.getBigDecimal("qty");
            // A zero quantity gives price zero instead of dividing by zero; for example, amount
            // 10.00 over qty 3.33 at price scale 4 gives 3.0030.
            row.set("price", qty.signum() == 0 ? BigDecimal.ZERO
                    : row.getBigDecimal("amount").divide(qty, priceScale, RoundingMode.HALF_UP));
        }
    }

    /**
     * Always returns false so callers can return its result directly; a later failure with the
     * same bill number replaces the earlier reason.
     */
    private static boolean fail(AllocResult result, String billno, String reason) {
        result.setSuccess(false);
        result.getReasonMap().put(billno, reason);
        return false;
    }

    /** A row of the allocation report (task "8": material allocation). */
    private static void report(DynamicObject bill, String allocType, String error) {
        // Each call saves its own separate report row straight away.
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("cad_allocreport");
        row.set("org", bill.getLong("org.id"));
        row.set("costaccount", bill.getLong("costaccount.id"));
        row.set("period", bill.getLong("period.id"));
        row.set("taskname", "8");
        // The alloc type is stored as given; every public entry point in this class passes "1".
        row.set("alloctype", allocType);
        row.set("billno", bill.getString("billno"));
        row.set("result", error);
        SaveServiceHelper.save(new DynamicObject[]{row});
    }
}
