package kd.macc.cad.common.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Dates of the cost apps.
 */
public class DateUtils {

    /** The effective date of a first version: 1900-01-01, so that it holds for all the past. */
    public static Date getDefaultEffectDate() {
        return new GregorianCalendar(1900, Calendar.JANUARY, 1).getTime();
    }
}
