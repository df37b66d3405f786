/*
 * Computes WIP quantities per cost object from calculation results and WIP adjustment bills. load
 * unions three queries that share one column layout, sums them per cost object and cost centre,
 * and inner-joins the org's cost objects to add manuorg, material, auxpty and producttype.
 * loadDataByCondition returns that data set, and wipDataSet reduces it to the ending WIP.
 * getWipQty turns the ending WIP into a map with saved counts laid on top, while
 * loadDataDataSetConvertMap reads the book WIP from load's rows.
 */
package kd.macc.aca.business.wipcostcheck;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * The WIP quantities of a period per production org, cost centre and cost object, from the calculation data: the
 * opening WIP, input and finished quantities of the main product on the calculation results (their total rows),
 * and the opening and ending WIP adjustments of the audited WIP adjustment bills.
 */
public class WipCostCheckService {
    /**
     * Algorithm key passed to every queryDataSet call in the class.
     */
    private static final String ALGO = "WipCostCheckService";
    /**
     * The five quantity columns, in the order every query in load produces them; union needs
     * identical columns, so each query fills the ones it lacks with 0.
     */
    private static final String[] QTY = {"startnum", "startchangenum", "currentinput", "currentfinish", "endproductchange"};

    /**
     * One row per manuorg, costcenter and costobject of the org, cost account and current period ("currentperiod"
     * of the period row), of the manufacturing org unless 0 and of the cost centres unless empty: manuorg (0 when the
     * org runs no several factories), costcenter, costobject, material, auxpty, producttype and the quantities
     * startnum, startchangenum, currentinput, currentfinish, endproductchange.
     */
    public DataSet loadDataByCondition(Long orgId, Long manuOrgId, Long costAccountId, Set<Long> costCenterIds,
                                       DynamicObject sysCtrlPeriod) {
        return load(orgId, manuOrgId, costAccountId, costCenterIds, sysCtrlPeriod.getLong("currentperiod"));
    }

    private DataSet load(Long orgId, Long manuOrgId, Long costAccountId, Set<Long> costCenterIds, Long periodId) {
        // Only the total rows of calculation entries whose related product type is C count, giving
        // the opening, input and finished quantities.
        DataSet calc = QueryServiceHelper.queryDataSet(ALGO, "aca_calcresult", "costobject, costcenter,"
                        + " entryentity.pdstartqty startnum, 0 startchangenum, entryentity.pdcurrqty currentinput,"
                        + " entryentity.currcomqty currentfinish, 0 endproductchange",
                new QFilter[]{scope(orgId, costAccountId, costCenterIds, periodId), new QFilter("entryentity.type", "=",
                        "total"), new QFilter("entryentity.relaproducttype", "=", "C")}, null);
        // Adjustment bills with billstatus C: START adjustments feed startchangenum and END
        // adjustments feed endproductchange, each from adjustqty.
        DataSet start = QueryServiceHelper.queryDataSet(ALGO, "aca_wipadjustbill", "costobject, costcenter, 0 startnum,"
                        + " adjustqty startchangenum, 0 currentinput, 0 currentfinish, 0 endproductchange",
                new QFilter[]{scope(orgId, costAccountId, costCenterIds, periodId), new QFilter("adjusttype", "=", "START"),
                        new QFilter("billstatus", "=", "C")}, null);
        DataSet end = QueryServiceHelper.queryDataSet(ALGO, "aca_wipadjustbill", "costobject, costcenter, 0 startnum,"
                        + " 0 startchangenum, 0 currentinput, 0 currentfinish, adjustqty endproductchange",
                new QFilter[]{scope(orgId, costAccountId, costCenterIds, periodId), new QFilter("adjusttype", "=", "END"),
                        new QFilter("billstatus", "=", "C")}, null);
        // Summing per costobject and costcenter merges a cost object's calculation row and all of
        // its adjustments into one row.
        DataSet sums = calc.union(start).union(end).groupBy(new String[]{"costobject", "costcenter"}).sum(QTY[0])
                .sum(QTY[1]).sum(QTY[2]).sum(QTY[3]).sum(QTY[4]).finish();
        QFilter objectFilter = new QFilter("org", "=", orgId);
        // An empty manuOrgId adds no manufacturing-org filter.
        if (!CadEmptyUtils.isEmpty(manuOrgId)) {
            objectFilter.and("manuorg", "=", manuOrgId);
        }
        // Without several factories, manuorg is the constant 0, so the keys that
        // loadDataDataSetConvertMap builds then start with 0.
        String manuOrg = OrgHelper.isOrgEnableMultiFactory(orgId) ? "manuorg" : "0 manuorg";
        DataSet objects = QueryServiceHelper.queryDataSet(ALGO, "cad_costobject",
                "id, " + manuOrg + ", material, auxpty, producttype", objectFilter.toArray(), null);
        // Inner join: summed rows whose cost object falls outside the org (or manufacturing org)
        // filter are dropped.
        return sums.join(objects, JoinType.INNER).on("costobject", "id")
                .select(new String[]{"costcenter", "costobject", QTY[0], QTY[1], QTY[2], QTY[3], QTY[4]},
                        new String[]{"manuorg", "material", "auxpty", "producttype"}).finish();
    }

    private static QFilter scope(Long orgId, Long costAccountId, Set<Long> costCenterIds, Long periodId) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("costaccount", "=", costAccountId);
        filter.and("period", "=", periodId);
        if (!CadEmptyUtils.isEmpty(costCenterIds)) {
            filter.and("costcenter", "in", costCenterIds);
        }
        return filter;
    }

    /** Reads the rows: "manuorg@costcenter@costobject" to the book WIP, startnum + startchangenum + currentinput
     * - currentfinish. */
    public Map<String, BigDecimal> loadDataDataSetConvertMap(DataSet ds) {
        Map<String, BigDecimal> wip = new HashMap<>();
        for (Row row : ds) {
            // Book WIP leaves out endproductchange. Example: startnum 5, startchangenum 1,
            // currentinput 10 and currentfinish 12 give 5 + 1 + 10 - 12 = 4.
            wip.put(row.getLong("manuorg") + "@" + row.getLong("costcenter") + "@" + row.getLong("costobject"),
                    row.getBigDecimal(QTY[0]).add(row.getBigDecimal(QTY[1])).add(row.getBigDecimal(QTY[2]))
                            .subtract(row.getBigDecimal(QTY[3])));
        }
        return wip;
    }

    /** The rows of loadDataByCondition as producttype, costcenter, costobject and endproducting, the ending WIP
     * after the ending adjustment. */
    public DataSet loadWipCostCheckDataSet(Long orgId, Long manuOrgId, Long costAccountId, Set<Long> costCenterIds,
                                           DynamicObject currPeriodAndDate) {
        return wipDataSet(orgId, manuOrgId, costAccountId, costCenterIds, currPeriodAndDate.getLong("currentperiod"));
    }

    private DataSet wipDataSet(Long orgId, Long manuOrgId, Long costAccountId, Set<Long> costCenterIds, Long periodId) {
        // endproducting adds the ending adjustment to the book WIP; with the numbers above and an
        // endproductchange of -1 it is 3.
        return load(orgId, manuOrgId, costAccountId, costCenterIds, periodId).select("producttype, costcenter,"
                + " costobject, startnum + startchangenum + currentinput - currentfinish + endproductchange AS endproducting");
    }

    /** The WIP quantity of each main-product cost object of the cost centres (all when empty) that is not 0: the
     * ending WIP, or the count saved for it. */
    Map<Long, BigDecimal> getWipQty(Long orgId, Long costAccountId, Set<Long> costCenterIds, Long periodId) {
        Map<Long, BigDecimal> wip = new TreeMap<>();
        // manuOrgId 0 reads every manufacturing org; only rows with producttype C enter the map.
        for (Row row : wipDataSet(orgId, 0L, costAccountId, costCenterIds, periodId).filter("producttype = 'C'")) {
            wip.put(row.getLong("costobject"), row.getBigDecimal("endproducting"));
        }
        // A saved count replaces the computed WIP of its cost object and also adds any cost object
        // it names that had no row; these counts are not filtered by producttype.
        for (DynamicObject saved : QueryServiceHelper.query("aca_wipcostchecksave", "costobject, checknum",
                new QFilter[]{scope(orgId, costAccountId, costCenterIds, periodId)})) {
            wip.put(saved.getLong("costobject"), saved.getBigDecimal("checknum"));
        }
        // Zeros are removed after the override, so a saved count of 0 takes a cost object out of
        // the map; negative values stay.
        wip.values().removeIf(qty -> qty.signum() == 0);
        return wip;
    }
}
