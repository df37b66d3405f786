/*
 * Turns material usage lines into material allocation bills and reports on each import.
 * getMatUseLines reads flattened usage entries whose aliases match the fields importBills copies.
 * importBills looks up bills an earlier import made from the same lines and skips confirmed ones.
 * It builds direct bills fully allocated and common bills with the app's default driver, deletes
 * the replaced bills and saves the new ones. getCommonIds then picks the saved common bills for
 * AcaMatAllocHelper.doAlloc, and reportImport writes the collect report from the skip reasons.
 */
package kd.macc.aca.business.matalloc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.aca.algox.alloc.AcaMatAllocHelper;
import kd.macc.aca.algox.enums.ScaAllocEnum;
import kd.macc.cad.common.enums.CollectObjectEnum;

/**
 * The material allocation bills (aca_matalloc) of a cost account's period: the material usage lines imported into
 * bills, and the collect report of an import.
 */
public class MatAllocBiz {

    /** The common-material bills of the cost account and period that may still be allocated automatically. */
    public static List<Long> getCommonAllocBills(Long costAccountId, Long periodId) {
        QFilter filter = new QFilter("costaccount", "=", costAccountId);
        filter.and("period", "=", periodId);
        // Cost object 0 marks a common bill; direct bills are never candidates.
        filter.and("costobject", "=", 0L);
        filter.and("allocstatus", "!=", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue());
        // Bills allocated by hand are left out so an automatic run does not overwrite them;
        // results are ordered by bill number.
        filter.and("alloctype", "!=", ScaAllocEnum.ALLOCTYPE_MANUAL.getValue());
        List<Long> ids = new ArrayList<>();
        for (Object id : QueryServiceHelper.queryPrimaryKeys("aca_matalloc", filter.toArray(), "billno", -1)) {
            ids.add((Long) id);
        }
        return ids;
    }

    /** The material usage lines (aca_matusecollect) of the cost account in the map's period, org, manuorg (0: all)
     * and cost centres (none: all). */
    public static DynamicObjectCollection getMatUseLines(Map<String, Object> costAccount, Long costAccountId) {
        // The map keys read here are org, currentperiodId, manuorg and costCenterId; the cost
        // account id comes in as an argument.
        QFilter filter = new QFilter("org", "=", costAccount.get("org"));
        filter.and("costaccount", "=", costAccountId);
        filter.and("period", "=", costAccount.get("currentperiodId"));
        // manuorg must be a Long when present; null or 0 applies no filter.
        long manuorg = costAccount.get("manuorg") == null ? 0L : (Long) costAccount.get("manuorg");
        if (manuorg != 0L) {
            filter.and("manuorg", "=", manuorg);
        }
        if (costAccount.get("costCenterId") != null) {
            // costCenterId is passed as it is to an "in" filter, so it must hold the cost centre
            // ids.
            filter.and("costcenter", "in", costAccount.get("costCenterId"));
        }
        // Selecting entry fields gives one row per usage entry with the header fields repeated;
        // the aliases are the names importBills reads.
        return QueryServiceHelper.query("aca_matusecollect", "entryentity.id matcollect, sourcebillid, manuorg,"
                + " costcenter, entryentity.material material, entryentity.qty qty, entryentity.amount amount,"
                + " entryentity.costobject costobject, entryentity.isreturnitem isreturnitem", filter.toArray(), "billno");
    }

    /**
     * Imports the usage lines (matcollect, sourcebillid, manuorg, costcenter, material, qty, amount, costobject,
     * isreturnitem) into new bills of the map's org, cost account, period, currency and app, replacing the bills an
     * earlier import made of them. A line whose bill is confirmed is skipped: its bill number goes into skipped with
     * the reason. A line with a cost object gives a direct bill allocated to it; any other a common bill with the
     * app's default cost driver, not yet allocated.
     */
    public static List<DynamicObject> importBills(Map<String, Object> costAccount, List<DynamicObject> lines,
                                                  Map<String, String> skipped) {
        Object org = costAccount.get("org");
        String appNum = (String) costAccount.get("appnum");
        List<Long> matCollects = new ArrayList<>();
        // Earlier bills are found through the usage entry id they were imported from.
        lines.forEach(line -> matCollects.add(line.getLong("matcollect")));
        QFilter filter = new QFilter("costaccount", "=", costAccount.get("costaccountId"));
        filter.and("period", "=", costAccount.get("currentperiodId"));
        filter.and("appnum", "=", appNum);
        filter.and("matcollect", "in", matCollects);
        Map<Long, DynamicObject> earlier = new HashMap<>();
        for (DynamicObject bill : QueryServiceHelper.query("aca_matalloc", "id, billno, matcollect, allocstatus",
                filter.toArray())) {
            // When several earlier bills share a usage entry, the last one read is kept.
            earlier.put(bill.getLong("matcollect"), bill);
        }
        // The driver is looked up once for all lines: the app's default driver with status C and
        // class COSTOBJECT, or null when there is none.
        DynamicObject driver = QueryServiceHelper.queryOne("cad_costdriver", "id", new QFilter[]{
                new QFilter("appnum", "=", appNum), new QFilter("isdefault", "=", Boolean.TRUE),
                new QFilter("status", "=", "C"), new QFilter("allocclass", "=", "COSTOBJECT")});
        List<DynamicObject> bills = new ArrayList<>();
        List<Object> replaced = new ArrayList<>();
        for (DynamicObject line : lines) {
            DynamicObject before = earlier.get(line.getLong("matcollect"));
            // A confirmed earlier bill blocks its line: no new bill is made and the old bill
            // stays.
            if (before != null && ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue().equals(before.getString("allocstatus"))) {
                skipped.put(before.getString("billno"), ResManager.loadKDString("单据已确认，不能重新引入。",
                        "MatAllocBiz_0", "macc-aca-business"));
                continue;
            }
            if (before != null) {
                // Replaced bills are only collected here; they are deleted after the loop and
                // before the new bills are saved.
                replaced.add(before.getLong("id"));
            }
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("aca_matalloc");
            bill.set("org", org);
            bill.set("costaccount", costAccount.get("costaccountId"));
            bill.set("period", costAccount.get("currentperiodId"));
            bill.set("currency", costAccount.get("currencyId"));
            bill.set("appnum", appNum);
            // Header fields are copied under the same names that the query aliases give.
            for (String field : new String[]{"matcollect", "sourcebillid", "manuorg", "costcenter", "material", "isreturnitem"}) {
                bill.set(field, line.get(field));
            }
            // This is set after material so the base unit can be read through the material.
            bill.set("baseunit", bill.getLong("material.baseunit.id"));
            bill.set("useqty", line.getBigDecimal("qty"));
            bill.set("useamount", line.getBigDecimal("amount"));
            long costObject = line.getLong("costobject");
            // A line with a cost object needs no allocation and is finished here.
            if (costObject != 0L) {
                bill.set("costobject", costObject);
                bill.set("usetype", ScaAllocEnum.USETYPE_DRIECT.getValue());
                bill.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue());
                bill.set("allocatedate", new Date());
                DynamicObject entry = bill.getDynamicObjectCollection("entryentity").addNew();
                entry.set("costobejctentry", costObject);
                // One row with alloc value 1 takes the whole quantity and amount.
                entry.set("allocvalue", BigDecimal.ONE);
                entry.set("qty", bill.getBigDecimal("useqty"));
                entry.set("amount", bill.getBigDecimal("useamount"));
                // Needs org, material and currency already set, for the elements and the price
                // scale.
                AcaMatAllocHelper.setElementsAndPrices(bill);
            } else {
                bill.set("usetype", ScaAllocEnum.USETYPE_PUBLIC.getValue());
                bill.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_UNALLOC.getValue());
                // Without a default driver, the field is set to 0.
                bill.set("costdriver", driver == null ? 0L : driver.getLong("id"));
            }
            // Numbered last so the code rule receives the filled bill, with the org as its org.
            bill.set("billno", CodeRuleServiceHelper.getNumber("aca_matalloc", bill, String.valueOf(org)));
            bills.add(bill);
        }
        if (!replaced.isEmpty()) {
            // Deleted through the delete operation of aca_matalloc rather than a direct delete.
            OperationServiceHelper.executeOperate("delete", "aca_matalloc", replaced.toArray(), OperateOption.create());
        }
        // Saved here so the returned bills carry ids for getCommonIds.
        SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
        return bills;
    }

    /** Writes the collect report (cad_colreport) of an import: a row for each skipped bill. The response is "success"
     * when nothing was skipped, else "confirm" with the report id, asking whether to open it. */
    public static Map<String, String> reportImport(Map<String, Object> costAccount, List<DynamicObject> bills,
                                                   Map<String, String> skipped) {
        // A report is written for every import, even when nothing was skipped, so colReportId is
        // always set.
        DynamicObject report = BusinessDataServiceHelper.newDynamicObject("cad_colreport");
        report.set("org", costAccount.get("org"));
        report.set("costaccount", costAccount.get("costaccountId"));
        report.set("period", costAccount.get("currentperiodId"));
        report.set("appnum", costAccount.get("appnum"));
        // colobj marks the report as belonging to material allocation.
        report.set("colobj", CollectObjectEnum.MAT_ALLOC.getObj());
        // Each skipped bill number becomes one report row carrying its reason.
        for (Map.Entry<String, String> skip : skipped.entrySet()) {
            DynamicObject row = report.getDynamicObjectCollection("entryentity").addNew();
            row.set("billno", skip.getKey());
            row.set("result", skip.getValue());
        }
        SaveServiceHelper.save(new DynamicObject[]{report});
        Map<String, String> response = new HashMap<>();
        String msg = String.format(ResManager.loadKDString("引入完成：生成%1$s张单据，跳过%2$s条数据。",
                "MatAllocBiz_1", "macc-aca-business"), bills.size(), skipped.size());
        // type tells the caller whether to ask about opening the report; msg counts the bills made
        // and the lines skipped, for example 5 and 2.
        response.put("type", skipped.isEmpty() ? "success" : "confirm");
        response.put("msg", skipped.isEmpty() ? msg : msg + ResManager.loadKDString("是否查看归集报告？",
                "MatAllocBiz_2", "macc-aca-business"));
        response.put("colReportId", String.valueOf(report.getPkValue()));
        return response;
    }

    /** The ids of the bills with no cost object (the common bills). */
    public static Set<Long> getCommonIds(List<DynamicObject> bills) {
        Set<Long> ids = new HashSet<>();
        // A bill counts as common when its cost object id is 0; the ids must come from saved
        // bills.
        bills.stream().filter(b -> b.getLong("costobject.id") == 0L).forEach(b -> ids.add(b.getLong("id")));
        return ids;
    }
}
