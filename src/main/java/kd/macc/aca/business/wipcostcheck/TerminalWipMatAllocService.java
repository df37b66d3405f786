/*
 * Spreads counted WIP material entries over cost objects and marks them allocated.
 * doTerminalWipMatAlloc loads the bills and fetches each cost centre's WIP quantities once through
 * WipCostCheckService.getWipQty. For every eligible entry it picks a basis, either the entry's own
 * cost object or the centre's whole WIP map, and hands it to spread, which writes the allocation
 * rows. All loaded bills are then saved in one call.
 */
package kd.macc.aca.business.wipcostcheck;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.aca.algox.enums.TerminalWipMatEnum;

/**
 * The allocation of the counted WIP materials (aca_terminalwipmatcheck) to the WIP cost objects.
 */
public class TerminalWipMatAllocService {

    /**
     * Allocates the selected entries of the bills that are not allocated yet: an entry with a cost object goes to
     * it alone, any other is spread over the cost objects of the bill's cost centre by their positive WIP quantity
     * (the ending WIP, or the saved count); quantity and amount are rounded to the unit's and the currency's
     * precision, the last cost object taking what is left. Allocated entries get their allocation rows and the
     * allocated status. Returns the tips of the entries left unallocated ("" when none).
     */
    public String doTerminalWipMatAlloc(List<Object> billIds, Long orgId, Long costAccountId, Long costCenterId,
                                        DynamicObject currPeriodAndDate, Set<Long> entryIds) {
        Long periodId = currPeriodAndDate.getLong("currentperiod");
        WipCostCheckService wipService = new WipCostCheckService();
        // Cache keyed by cost centre id, so bills that share a centre query their WIP only once.
        Map<Long, Map<Long, BigDecimal>> wipByCenter = new HashMap<>();
        StringBuilder tips = new StringBuilder();
        DynamicObject[] bills = BusinessDataServiceHelper.load("aca_terminalwipmatcheck", "id",
                new QFilter("id", "in", billIds).toArray());
        for (DynamicObject bill : bills) {
            Map<Long, BigDecimal> wip = wipByCenter.computeIfAbsent(bill.getLong("costcenter.id"), center -> {
                Map<Long, BigDecimal> qty = wipService.getWipQty(orgId, costAccountId, Collections.singleton(center), periodId);
                // Negative WIP is dropped so that a basis holds only positive weights; getWipQty
                // already removed zeros, so the total of a basis with several entries is above 0.
                qty.values().removeIf(value -> value.signum() < 0);
                return qty;
            });
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                if (!entryIds.contains(entry.getLong("id"))
                        || !TerminalWipMatEnum.ALLOCSTATUS_UNALLOC.getValue().equals(entry.getString("allocstatus"))) {
                    continue;
                }
                long costObjectId = entry.getLong("costobject.id");
                // A set cost object gives a one-entry basis even when it has no WIP (weight 0);
                // spread then hands it the whole quantity and amount without dividing.
                Map<Long, BigDecimal> basis = costObjectId == 0L ? wip
                        : new TreeMap<>(Map.of(costObjectId, wip.getOrDefault(costObjectId, BigDecimal.ZERO)));
                // Only a centre with no positive WIP reaches this point, since a one-entry basis
                // is never empty; the entry stays unallocated and a tip names the bill and the
                // row.
                if (basis.isEmpty()) {
                    tips.append(String.format(ResManager.loadKDString("单据%s第%s行：成本中心没有期末在产品，不能分配。",
                            "TerminalWipMatAllocService_0", "macc-aca-business"), bill.getString("billno"),
                            entry.getInt("seq"))).append("\r\n");
                    continue;
                }
                spread(entry, basis, entry.getInt("unit.precision"), bill.getInt("currency.amtprecision"));
                entry.set("allocstatus", TerminalWipMatEnum.ALLOCSTATUS_ALLOC.getValue());
            }
        }
        // Every loaded bill is saved, including bills where no entry changed.
        SaveServiceHelper.save(bills);
        return tips.toString();
    }

    private static void spread(DynamicObject entry, Map<Long, BigDecimal> basis, int qtyScale, int amtScale) {
        BigDecimal total = basis.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal qtyLeft = entry.getBigDecimal("qty");
        BigDecimal amtLeft = entry.getBigDecimal("amount");
        int left = basis.size();
        for (Map.Entry<Long, BigDecimal> wip : basis.entrySet()) {
            // left is decremented here, before the amount test below reads it, so both tests see 0
            // on the same last entry. Example: qty 10, weights A 1 and B 2, scale 0. A gets 10*1/3
            // = 3.33, rounded to 3, and B takes the remaining 7, so the rows always sum to the
            // entry's qty.
            BigDecimal qty = --left == 0 ? qtyLeft : entry.getBigDecimal("qty").multiply(wip.getValue())
                    .divide(total, qtyScale, RoundingMode.HALF_UP);
            BigDecimal amt = left == 0 ? amtLeft : entry.getBigDecimal("amount").multiply(wip.getValue())
                    .divide(total, amtScale, RoundingMode.HALF_UP);
            DynamicObject row = entry.getDynamicObjectCollection("allocentry").addNew();
            row.set("alloccostobject", wip.getKey());
            row.set("wipqty", wip.getValue());
            row.set("allocqty", qty);
            row.set("allocamt", amt);
            qtyLeft = qtyLeft.subtract(qty);
            amtLeft = amtLeft.subtract(amt);
        }
    }
}
