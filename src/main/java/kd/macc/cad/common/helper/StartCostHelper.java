package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The cost accounts started (enabled) per org and app, and whether their initialisation has ended
 * (sca_startstdcost).
 */
public class StartCostHelper {

    /** id in the cost accounts of the org whose initialisation has ended in the app. */
    public static QFilter getEndInitCostAccountIdsFilter(Long orgId, String appId) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("appnum", "=", appId == null || appId.isEmpty() ? "aca" : appId);
        filter.and("entryentity.isenabled", "=", Boolean.TRUE);
        filter.and("entryentity.isinit", "=", Boolean.TRUE);
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("sca_startstdcost", "entryentity.costaccount AS costaccount",
                filter.toArray())) {
            ids.add(row.getLong("costaccount"));
        }
        return new QFilter("id", "in", ids);
    }

    /** id in the cost accounts enabled for the org in the app. */
    public static QFilter getEnableQfilterByOrg(Long orgId, Boolean flag, String appNum) {
        return new QFilter("id", "in", CostAccountHelper.getOrgUseStdCostAccount(orgId, appNum));
    }

    /** The periods of the cost account's period type. */
    public static QFilter getPeriodTypeFilter(String appId, Long costAccountId) {
        DynamicObject account = QueryServiceHelper.queryOne("cal_bd_costaccount", "periodtype",
                new QFilter("id", "=", costAccountId).toArray());
        return new QFilter("periodtype", "=", account == null ? "" : account.getString("periodtype"));
    }
}
