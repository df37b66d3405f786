/*
 * Lists the ids of the cost accounts that sca_startstdcost marks as enabled for an org and app.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Cost accounts of the orgs.
 */
public class CostAccountHelper {

    /** The cost accounts started (enabled) for the org in the app. */
    public static List<Long> getOrgUseStdCostAccount(Long orgId, String appNum) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("appnum", "=", appNum);
        // The filter applies to entry rows, so each enabled entry row yields one id, and an org
        // with no start record gives an empty list.
        filter.and("entryentity.isenabled", "=", Boolean.TRUE);
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("sca_startstdcost", "entryentity.costaccount AS costaccount",
                filter.toArray())) {
            ids.add(row.getLong("costaccount"));
        }
        return ids;
    }
}
