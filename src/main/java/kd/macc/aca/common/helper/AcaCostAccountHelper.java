/*
 * Answers cost-account questions for the app. isInited looks for an initialised entry of the
 * account among the app's sca_startstdcost rows. The two period methods read the current period
 * from PeriodHelper and return its id or its start date.
 */
package kd.macc.aca.common.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.PeriodHelper;

/**
 * The cost accounts as the cost app uses them (sca_startstdcost), and their current period.
 */
public class AcaCostAccountHelper {

    /** Whether the cost account has ended its initialisation in the app; false for none. */
    public static boolean isInited(Long costAccountId, String appNum) {
        QFilter filter = new QFilter("appnum", "=", appNum);
        // A null account becomes 0L, so the query still runs and matches no entry.
        filter.and("entryentity.costaccount", "=", costAccountId == null ? 0L : costAccountId);
        filter.and("entryentity.isinit", "=", Boolean.TRUE);
        return QueryServiceHelper.exists("sca_startstdcost", filter.toArray());
    }

    /** The id of the cost account's current period; null when none. */
    public static Long getCurrentPeriodByCostAccountId(String costAccountId) {
        // The id arrives as text; Long.valueOf throws NumberFormatException for null or
        // non-numeric input.
        DynamicObject period = PeriodHelper.getCurrentPeriod(Long.valueOf(costAccountId));
        return period == null ? null : period.getLong("id");
    }

    /** The first day of the cost account's current period; null when none. */
    public static Date getCurrentPeriodStartDateByCostAccountId(Long costAccountId) {
        DynamicObject period = PeriodHelper.getCurrentPeriod(costAccountId);
        return period == null ? null : period.getDate("begindate");
    }
}
