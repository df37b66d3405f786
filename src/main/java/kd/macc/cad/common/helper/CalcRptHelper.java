/*
 * Passes calls through to CurrencyHelper and PeriodHelper for the calculation reports.
 */
package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Values the calculation reports take from the cost accounts: their currency and current period.
 */
public class CalcRptHelper {

    /** The currency of a loaded cost account. */
    public static Long getCurrency(DynamicObject costAccount) {
        return CurrencyHelper.getCurrency(costAccount);
    }

    /** The current period of the org's cost account, null when none. */
    public static Long getCurrPeriod(Long orgId, Long costAccountId) {
        // The period is looked up by cost account alone, and only its id is returned.
        DynamicObject period = PeriodHelper.getCurrentPeriod(costAccountId);
        return period == null ? null : period.getLong("id");
    }
}
