package com.pririrex.libs.commons.utils;

import android.support.annotation.NonNull;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Utilities for {@link java.util.Date} and {@link Calendar}.
 *
 */
public class DateTime {

    public static final String UTC = "UTC";

    private DateTime() {
    }

    public static TimeZone getUtcTimeZone(long timeZoneRawOffset) {
        final TimeZone utcTz = TimeZone.getTimeZone(UTC);
        // The offset is narrowed to int, so values outside the int range wrap around.
        utcTz.setRawOffset((int) timeZoneRawOffset);
        return utcTz;
    }

    /**
     * Checks if two days are the same one.
     *
     * @param dt1 a {@link Calendar}.
     * @param dt2 a {@link Calendar}.
     * @return {@code true} if {@code dt1} and {@code dt2} are the same day, {@code false} otherwise.
     */
    public static boolean areSameDay(@NonNull Calendar dt1, @NonNull Calendar dt2) {
        // DAY_OF_YEAR together with YEAR already fixes the day; MONTH adds no extra condition.
        for (int f : new int[]{
                Calendar.DAY_OF_YEAR,
                Calendar.MONTH,
                Calendar.YEAR
        })
            if (dt1.get(f) != dt2.get(f))
                return false;

        return true;
    }

    /**
     * Checks if two days are the same one.
     *
     * @param millis1 first millis.
     * @param millis2 second millis.
     * @return {@code true} if the two millis are the same day, {@code false} otherwise.
     */
    public static boolean areSameDay(long millis1, long millis2) {
        // Both values use the default time zone, so the result can change with the device's zone.
        final Calendar dt1 = Calendar.getInstance();
        dt1.setTimeInMillis(millis1);

        final Calendar dt2 = Calendar.getInstance();
        dt2.setTimeInMillis(millis2);

        return areSameDay(dt1, dt2);
    }
}
