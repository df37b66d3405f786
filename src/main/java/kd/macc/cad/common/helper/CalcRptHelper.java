package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Data of the calculation reports.
 */
public class CalcRptHelper {

    /** The current period of the org's enabled cost account (cal_sysctrlentity); null when none. */
    public static Long getCurrPeriod(Long orgId, Long costAccountId) {
        DynamicObject row = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.currentperiod AS currentperiod",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("entry.costaccount", "=", costAccountId),
                        new QFilter("entry.isenabled", "=", Boolean.TRUE)});
        return row == null ? null : row.getLong("currentperiod");
    }
}
