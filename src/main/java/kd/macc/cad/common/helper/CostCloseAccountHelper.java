/*
 * Tells whether a cad_closeaccount record exists for an org, cost account and period, optionally
 * restricted to one manufacturing org.
 */
package kd.macc.cad.common.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Closed periods (cad_closeaccount: org, manufacturing org, cost account and period closed).
 */
public class CostCloseAccountHelper {

    /** Whether the period is closed for the org and cost account, for that manufacturing org (0: for any). */
    public static boolean checkIsCloseAccount(Long orgId, Long manuOrgId, Long costAccountId, Long periodId) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("costaccount", "=", costAccountId);
        filter.and("period", "=", periodId);
        // Null or 0 leaves manuorg out of the filter, so a close record for any manufacturing org
        // counts.
        if (manuOrgId != null && manuOrgId != 0L) {
            filter.and("manuorg", "=", manuOrgId);
        }
        return QueryServiceHelper.exists("cad_closeaccount", filter.toArray());
    }
}
