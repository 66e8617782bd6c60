package es.zenravia.daga.utils;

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
}
