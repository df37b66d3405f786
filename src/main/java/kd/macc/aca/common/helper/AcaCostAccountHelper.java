package kd.macc.aca.common.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.cad.common.helper.PeriodHelper;

/**
 * The current period of the cost accounts.
 */
public class AcaCostAccountHelper {

    /** The id of the cost account's current period; null when none. */
    public static Long getCurrentPeriodByCostAccountId(String costAccountId) {
        DynamicObject period = PeriodHelper.getCurrentPeriod(Long.valueOf(costAccountId));
        return period == null ? null : period.getLong("id");
    }

    /** The first day of the cost account's current period; null when none. */
    public static Date getCurrentPeriodStartDateByCostAccountId(Long costAccountId) {
        DynamicObject period = PeriodHelper.getCurrentPeriod(costAccountId);
        return period == null ? null : period.getDate("begindate");
    }
}
