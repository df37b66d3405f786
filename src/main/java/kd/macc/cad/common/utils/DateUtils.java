package kd.macc.cad.common.utils;

import java.util.Calendar;
import java.util.Date;

/**
 * Day bounds of dates.
 */
public class DateUtils {

    /** 00:00:00.000 of the day. */
    public static Date getDayStartTime(Date date) {
        return dayTime(date, 0, 0, 0, 0);
    }

    /** 23:59:59.999 of the day. */
    public static Date getDayEndTime(Date date) {
        return dayTime(date, 23, 59, 59, 999);
    }

    private static Date dayTime(Date date, int hour, int minute, int second, int milli) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        calendar.set(Calendar.MILLISECOND, milli);
        return calendar.getTime();
    }
}
