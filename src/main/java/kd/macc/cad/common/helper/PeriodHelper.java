package kd.macc.cad.common.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Periods of the cost accounts: the current period is the one the enabled system control entry of the account
 * points at.
 */
public class PeriodHelper {

    /** The cost account's current period (id, begindate, enddate), null when none. */
    public static DynamicObject getCurrentPeriod(Long costAccountId) {
        QFilter filter = new QFilter("entry.costaccount", "=", costAccountId);
        filter.and("entry.isenabled", "=", Boolean.TRUE);
        DynamicObject ctrl = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.currentperiod AS id", filter.toArray());
        if (ctrl == null || ctrl.getLong("id") == 0L) {
            return null;
        }
        return QueryServiceHelper.queryOne("cal_period", "id,begindate,enddate,periodyear,periodnumber",
                new QFilter("id", "=", ctrl.getLong("id")).toArray());
    }

    /** The period just before the given one, null when none. */
    public static DynamicObject getPreviousPeriod(Long periodId) {
        DynamicObject period = QueryServiceHelper.queryOne("cal_period", "periodyear,periodnumber",
                new QFilter("id", "=", periodId).toArray());
        if (period == null) {
            return null;
        }
        int year = period.getInt("periodyear");
        QFilter before = new QFilter("periodyear", "<", year);
        before.or(new QFilter("periodyear", "=", year).and("periodnumber", "<", period.getInt("periodnumber")));
        before.and("isadjustperiod", "=", Boolean.FALSE);
        DynamicObjectCollection periods = QueryServiceHelper.query("cal_period",
                "id,begindate,enddate,periodyear,periodnumber", new QFilter[]{before}, "periodyear desc,periodnumber desc");
        return periods.isEmpty() ? null : periods.get(0);
    }

    /** The end date of the cost account's current period, null when none. */
    public static Date getCurrentPeriodenddate(Long costAccountId) {
        DynamicObject period = getCurrentPeriod(costAccountId);
        return period == null ? null : period.getDate("enddate");
    }

    /** The cost account's start period (id, begindate, enddate), null when none. */
    public static DynamicObject getStartPeriod(Long costAccountId) {
        return QueryServiceHelper.queryOne("cal_bd_costaccount", "startperiod AS id,startperiod.begindate AS begindate,"
                + "startperiod.enddate AS enddate", new QFilter[]{new QFilter("id", "=", costAccountId),
                new QFilter("startperiod", ">", 0L)});
    }
}
