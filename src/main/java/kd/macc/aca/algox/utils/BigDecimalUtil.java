/*
 * Null-tolerant BigDecimal helpers for amounts that may be absent.
 */
package kd.macc.aca.algox.utils;

import java.math.BigDecimal;

/**
 * Decimal helpers of the cost calculation.
 */
public class BigDecimalUtil {

    /** The value, or zero when it is null. */
    public static BigDecimal getOrZero(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
