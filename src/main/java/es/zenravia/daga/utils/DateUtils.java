package es.zenravia.daga.utils;

import java.util.Calendar;
import java.util.TimeZone;

public class DateUtils {

    /**
     * Seconds the device's time zone is ahead of timeZoneId at that instant.
     */
    public static long getTimezoneDifferenceInSecond(long dateMillis, String timeZoneId) {
        int local = TimeZone.getDefault().getOffset(dateMillis);
        int other = TimeZone.getTimeZone(timeZoneId).getOffset(dateMillis);
        return (local - other) / 1000;
    }

    /**
     * Midnight at the start of today, local time.
     */
    public static Calendar startOfToday() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }
}
