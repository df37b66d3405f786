/*
 * Reads a period's calculation results to find its cost objects.
 */
package kd.macc.aca.algox.utils;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The calculation range of a period.
 */
public class AcaCalcRangeHelper {

    /** The cost objects with a calculation result of the org, cost account and period (of that manufacturing org
     * unless 0); empty, never null, when none. */
    public static Set<Long> getCalResultAndPlanCostObject(Long orgId, Long costAccountId, Long periodId, Long manuOrgId) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("costaccount", "=", costAccountId);
        filter.and("period", "=", periodId);
        // Null or 0 applies no manufacturing-org filter, so cost objects of every manufacturing
        // org are returned.
        if (manuOrgId != null && manuOrgId != 0L) {
            filter.and("costobject.manuorg", "=", manuOrgId);
        }
        // A set is used, so a cost object with several result rows appears only once.
        Set<Long> ids = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("aca_calcresult", "costobject", filter.toArray())) {
            ids.add(row.getLong("costobject"));
        }
        return ids;
    }
}
