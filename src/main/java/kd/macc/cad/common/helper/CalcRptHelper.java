package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The periods the cost calculation reports work in.
 */
public class CalcRptHelper {

    /** The current period of the org's cost account (its enabled system control entry), null when none. */
    public static Long getCurrPeriod(Long orgId, Long costAccountId) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("entry.costaccount", "=", costAccountId);
        filter.and("entry.isenabled", "=", Boolean.TRUE);
        DynamicObject ctrl = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.currentperiod AS period",
                filter.toArray());
        return ctrl == null || ctrl.getLong("period") == 0L ? null : ctrl.getLong("period");
    }
}
