/*
 * Builds WIP material count bills from the component lists of production orders. importDataByHand
 * can first delete the period's counts. It then takes the non-zero WIP cost objects from
 * WipCostCheckService.getWipQty, keeps those of biztype RO, and groups their order entry ids by
 * the stock entity that holds their component list. It reads each list's rows with non-zero wipqty
 * and adds one entry per row to a bill per cost centre, which newBill creates on first use. All
 * bills are saved in one call.
 */
package kd.macc.aca.business.wipcostcheck;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.aca.algox.enums.TerminalWipMatEnum;
import kd.macc.cad.common.helper.CalcRptHelper;
import kd.macc.cad.common.helper.CurrencyHelper;

/**
 * The WIP material count (aca_terminalwipmatcheck) made from the component lists of the WIP cost objects' orders.
 */
public class TerminalWipMatCheckService {
    private static final String ENTITY = "aca_terminalwipmatcheck";

    /**
     * "引入组件清单": for each cost centre of the org (or the given one), a draft count of the current period, dated
     * the period's end, with the materials in WIP on the audited component lists of the orders of its WIP "RO" cost
     * objects (WIP: the ending WIP, or the saved count, not 0): material, quantity, unit, lot, version and aux
     * property of each list row, with the cost object; source system, not allocated. With clearExisting the counts
     * of the period of the org, cost account (and cost centre) are deleted first. Returns the tips ("" when none).
     */
    public String importDataByHand(Long orgId, Long costAccountId, Date periodEndDate, Long costCenterId,
                                   boolean clearExisting) {
        Long periodId = CalcRptHelper.getCurrPeriod(orgId, costAccountId);
        // This filter is used only for deletion; with no cost centre given it covers every centre
        // of the org, cost account and period.
        QFilter existing = new QFilter("org", "=", orgId).and("costaccount", "=", costAccountId).and("period", "=", periodId);
        if (costCenterId != null) {
            existing.and("costcenter", "=", costCenterId);
        }
        if (clearExisting) {
            DeleteServiceHelper.delete(ENTITY, existing.toArray());
        }
        // An empty set lets getWipQty read all cost centres of the org.
        Map<Long, BigDecimal> wip = new WipCostCheckService().getWipQty(orgId, costAccountId,
                costCenterId == null ? Collections.emptySet() : Collections.singleton(costCenterId), periodId);
        Map<Long, DynamicObject> objects = new HashMap<>();
        Map<String, List<Long>> orderLines = new LinkedHashMap<>();
        for (DynamicObject object : QueryServiceHelper.query("cad_costobject", "id, costcenter, probill, isoutsource,"
                + " sotype, material, auxpty, srcbillrow", new QFilter[]{new QFilter("id", "in", wip.keySet()),
                new QFilter("biztype", "=", "RO")})) {
            // Cost objects are keyed by their order entry id (probill), which the stock rows carry
            // back as orderentryid.
            objects.put(object.getLong("probill"), object);
            // sotype PPB reads prop_mftstock; otherwise outsourced objects read om_mftstock and
            // the rest read pom_mftstock. Each stock entity is then queried once with all of its
            // order entry ids.
            String stock = "PPB".equals(object.getString("sotype")) ? "prop_mftstock"
                    : object.getBoolean("isoutsource") ? "om_mftstock" : "pom_mftstock";
            orderLines.computeIfAbsent(stock, k -> new ArrayList<>()).add(object.getLong("probill"));
        }
        // Insertion-ordered, so bills are created and saved in the order their first rows arrive;
        // a cost centre with no qualifying row gets no bill.
        Map<Long, DynamicObject> bills = new LinkedHashMap<>();
        for (Map.Entry<String, List<Long>> lines : orderLines.entrySet()) {
            for (DynamicObject row : QueryServiceHelper.query(lines.getKey(), "orderentryid, stockentry.materielmasterid"
                    + " material, stockentry.bomreversion matversion, stockentry.lot lot, stockentry.wipqty wipqty,"
                    + " stockentry.childauxpropertyid auxpty, stockentry.materialunitid unit", new QFilter[]{
                    new QFilter("orderentryid", "in", lines.getValue()), new QFilter("billstatus", "=", "C"),
                    new QFilter("stockentry.wipqty", "!=", 0)}, "orderentryid")) {
                DynamicObject object = objects.get(row.getLong("orderentryid"));
                // The bill for the cost object's centre is made lazily, so rows of one centre
                // coming from different stock entities share a single bill.
                DynamicObject bill = bills.computeIfAbsent(object.getLong("costcenter"),
                        center -> newBill(orgId, costAccountId, center, periodId, periodEndDate));
                DynamicObject entry = bill.getDynamicObjectCollection("entryentity").addNew();
                // These fields hold ids, copied as longs from the query aliases of the same names.
                for (String field : new String[]{"material", "matversion", "lot", "auxpty", "unit"}) {
                    entry.set(field, row.getLong(field));
                }
                entry.set("qty", row.getBigDecimal("wipqty"));
                entry.set("costobject", object.getLong("id"));
                entry.set("costmaterial", object.getLong("material"));
                entry.set("costauxpty", object.getLong("auxpty"));
                entry.set("srcbillrow", object.getInt("srcbillrow"));
                entry.set("source", TerminalWipMatEnum.SOURCE_SYSTEM.getValue());
                entry.set("allocstatus", TerminalWipMatEnum.ALLOCSTATUS_UNALLOC.getValue());
            }
        }
        // When nothing was found an empty array is saved, and the method returns the no-data tip
        // instead of an empty string.
        SaveServiceHelper.save(bills.values().toArray(new DynamicObject[0]));
        return bills.isEmpty() ? ResManager.loadKDString("没有可引入的组件清单数据。", "TerminalWipMatCheckService_0",
                "macc-aca-business") : "";
    }

    private static DynamicObject newBill(Long orgId, Long costAccountId, Long costCenterId, Long periodId, Date bookDate) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        bill.set("org", orgId);
        bill.set("costaccount", costAccountId);
        bill.set("costcenter", costCenterId);
        bill.set("period", periodId);
        bill.set("bookdate", bookDate);
        bill.set("currency", CurrencyHelper.getCurrency(costAccountId));
        bill.set("billstatus", "A");
        // The number is taken last, once the other fields are on the bill passed to the code rule,
        // with the org id as text.
        bill.set("billno", CodeRuleServiceHelper.getNumber(ENTITY, bill, String.valueOf(orgId)));
        return bill;
    }
}
