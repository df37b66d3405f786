/*
 * Serves the opening work-in-process cost bills in three ways. It gives a light query of id, order
 * entry and status per org and cost account, and a full load of chosen bills keyed by their cost
 * object's order entry. It also builds a price data set from the period's cal_balance rows,
 * summing actual cost per group and joining each group to its material's total quantity.
 */
package kd.macc.cad.common.helper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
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
            // Bills are keyed by order entry, so when two loaded bills share one, only the later
            // one is kept.
            bills.put(bill.getLong("costobject.probill"), bill);
        }
        return bills;
    }

    /**
     * The period's inventory balances of the materials in the storage orgs (all when none are given), whose
     * quantity is not zero: a row per material (by sub item per material, costelement and costsubelement) with
     * actualcost summed over the storage orgs and baseqty the material's quantity over its balances.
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
        // a balance (material and storage org) has a row per cost element, each with the balance's quantity
        DataSet quantities = balances.copy().groupBy(new String[]{"material", "storageorg", "baseqty"}).finish()
                .groupBy(new String[]{"material"}).sum("baseqty").finish();
        // With bySubItem false there is one row per material. With true there is a row per
        // material, cost element and sub-element, each joined to the material's whole quantity.
        // For example, material 1 with org A rows of cost 30 and 20 at qty 10, and org B rows of
        // cost 40 and 10 at qty 5, sums actualcost to 100 and baseqty to 15.
        String[] keys = bySubItem ? new String[]{"material", "costelement", "costsubelement"} : new String[]{"material"};
        // costs lists the grouping keys followed by actualcost; these are the left-side columns
        // that select keeps after the join.
        String[] costs = Arrays.copyOf(keys, keys.length + 1);
        costs[keys.length] = "actualcost";
        // The inner join drops no cost group, because every material in it also has a quantity row
        // built from the same balances.
        return balances.groupBy(keys).sum("actualcost").finish().join(quantities, JoinType.INNER)
                .on("material", "material").select(costs, new String[]{"baseqty"}).finish();
    }
}
