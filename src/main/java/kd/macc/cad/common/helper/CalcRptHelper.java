package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Values the calculation reports take from the cost accounts.
 */
public class CalcRptHelper {

    /** The currency of a loaded cost account. */
    public static Long getCurrency(DynamicObject costAccount) {
        return CurrencyHelper.getCurrency(costAccount);
    }
}
