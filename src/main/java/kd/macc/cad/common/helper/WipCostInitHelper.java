package kd.macc.cad.common.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The opening WIP cost bills (aca_wipcostinit) and the material prices they are valued at.
 */
public class WipCostInitHelper {

    /** The bills of the org and cost account: id, probill (the order entry of the cost object), billstatus. */
    public static DynamicObjectCollection getWipCostInitDyCollection(Long orgId, Long costAccountId) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("costaccount", "=", costAccountId);
        return QueryServiceHelper.query("aca_wipcostinit", "id,costobject.probill AS probill,billstatus", filter.toArray());
    }

    /** The whole bills of those ids, by the order entry of their cost object. */
    public static Map<Long, DynamicObject> getExistWipCostInit(Set<Long> wipCostInitIds) {
        Map<Long, DynamicObject> bills = new HashMap<>();
        for (DynamicObject bill : BusinessDataServiceHelper.load("aca_wipcostinit", "",
                new QFilter("id", "in", wipCostInitIds).toArray())) {
            bills.put(bill.getLong("costobject.probill"), bill);
        }
        return bills;
    }

    /**
     * The period's inventory balances of the materials in the storage orgs (all when none are given), whose
     * quantity is not zero: material, actualcost, baseqty, and by sub item costelement and costsubelement.
     */
    public static DataSet getPriceDataSet(Long costAccountId, Long periodId, Set<Long> storageOrgIds,
                                          Set<Long> materialIds, boolean bySubItem) {
        QFilter filter = new QFilter("period", "=", periodId);
        filter.and("material", "in", materialIds);
        filter.and("baseqty", "!=", 0);
        if (!storageOrgIds.isEmpty()) {
            filter.and("storageorg", "in", storageOrgIds);
        }
        DataSet balances = QueryServiceHelper.queryDataSet("WipCostInitHelper", "cal_balance",
                "material,storageorg,costelement,costsubelement,actualcost,baseqty", filter.toArray(), null);
        if (bySubItem) {
            return balances;
        }
        // a balance (material and storage org) has a row per cost element, each with the balance's quantity
        return balances.groupBy(new String[]{"material", "storageorg", "baseqty"}).sum("actualcost").finish()
                .groupBy(new String[]{"material"}).sum("actualcost").sum("baseqty").finish();
    }
}
