/*
 * Queries materials and cost-object rules for costing. One method returns a DataSet of the given
 * materials whose auxiliary property affects price. The other returns the best-matching audited
 * rule of an org.
 */
package kd.macc.cad.common.helper;

import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Cost objects, their costing dimensions and the rules they are made by (cad_costobjectrule).
 */
public class CostObjectHelper {

    /** The materials of the set whose auxiliary property is a costing dimension (column effectpricemat). */
    public static DataSet getHasAuxptyDimMatDs(Long orgId, Long costAccountId, Set<Long> materialIds, boolean flag) {
        QFilter filter = new QFilter("id", "in", materialIds);
        filter.and("isuseauxpty", "=", Boolean.TRUE);
        // A material qualifies only if it uses auxiliary properties and at least one of its
        // auxptyentry rows is marked isaffectprice.
        filter.and("auxptyentry.isaffectprice", "=", Boolean.TRUE);
        // distinct removes the repeated rows that a material with several qualifying entry rows
        // would produce.
        return QueryServiceHelper.queryDataSet("CostObjectHelper", "bd_material", "id as effectpricemat",
                filter.toArray(), null).distinct();
    }

    /** The audited cost-object rule of the org for the cost centre (a rule of that cost centre before one of the
     * whole org), with its biztype; null when none. */
    public static DynamicObject getRuleBy(Long orgId, Long costAccountId, Long costCenterId) {
        QFilter filter = new QFilter("accountorg", "=", orgId);
        filter.and("status", "=", "C");
        // Rules of the given cost centre and org-wide rules (costcenter 0) are fetched together.
        filter.and(new QFilter("costcenter", "=", costCenterId).or("costcenter", "=", 0L));
        // Sorting by cost centre descending puts a rule of the given centre ahead of the org-wide
        // one. With rules for 0 and 123, the rule for 123 comes first and get(0) returns it.
        DynamicObjectCollection rules = QueryServiceHelper.query("cad_costobjectrule", "id, biztype, costcenter",
                new QFilter[]{filter}, "costcenter desc");
        return rules.isEmpty() ? null : rules.get(0);
    }
}
