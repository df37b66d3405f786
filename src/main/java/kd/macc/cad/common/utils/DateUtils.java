/*
 * Gives the fixed earliest effective date, and the first and last instant of a day in the default
 * time zone.
 */
package kd.macc.cad.common.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Dates of the cost apps: the default effective date and the bounds of a day.
 */
public class DateUtils {

    /** The effective date of a first version: 1900-01-01, so that it holds for all the past. */
    public static Date getDefaultEffectDate() {
        // Calendar months are zero-based, hence Calendar.JANUARY; the time of day is midnight in
        // the default zone.
        return new GregorianCalendar(1900, Calendar.JANUARY, 1).getTime();
    }

    /** 00:00:00.000 of the day. */
    public static Date getDayStartTime(Date date) {
        return dayTime(date, 0, 0, 0, 0);
    }

    /** 23:59:59.999 of the day. */
    public static Date getDayEndTime(Date date) {
        return dayTime(date, 23, 59, 59, 999);
    }

    private static Date dayTime(Date date, int hour, int minute, int second, int milli) {
        // Calendar.getInstance uses the default time zone, so the bounds depend on the server's
        // zone; the caller's Date is not changed.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        calendar.set(Calendar.MILLISECOND, milli);
        return calendar.getTime();
    }
}
