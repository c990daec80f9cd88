/*
 * Replaces Time's setToNow, set and toMillis with java.time conversions, keeping the wrapped
 * Time's fields and its millisecond value in step in both directions.
 */
package com.youdao.dictpad;

import android.text.format.Time;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the device's time calculation: under Robolectric, Time.setToNow() gives 1970 and
 * toMillis() 0, so the app's once-a-day statistics upload and update check would never be due.
 * Here both go through java.time in the Time's zone.
 */
@Implements(Time.class)
public class ShadowTime {
    @RealObject
    private Time time;

    @Implementation
    protected void setToNow() {
        set(System.currentTimeMillis());
    }

    @Implementation
    protected void set(long millis) {
        // The Time's own timezone id is used in both directions, so fields and millis agree in
        // that zone.
        ZonedDateTime at = Instant.ofEpochMilli(millis).atZone(ZoneId.of(time.timezone));
        time.second = at.getSecond();
        time.minute = at.getMinute();
        time.hour = at.getHour();
        time.monthDay = at.getDayOfMonth();
        // Time counts months and yearDay from 0, whereas java.time starts both at 1; DayOfWeek
        // runs from Monday as 1 to Sunday as 7, and % 7 turns Sunday into 0.
        time.month = at.getMonthValue() - 1;
        time.year = at.getYear();
        time.weekDay = at.getDayOfWeek().getValue() % 7;
        time.yearDay = at.getDayOfYear() - 1;
    }

    @Implementation
    protected long toMillis(boolean ignoreDst) {
        // Seconds are the finest unit kept, so sub-second millis are lost on a round trip:
        // set(1500) followed by toMillis gives 1000.
        return ZonedDateTime.of(time.year, time.month + 1, time.monthDay, time.hour, time.minute, time.second, 0,
                ZoneId.of(time.timezone)).toInstant().toEpochMilli();
    }
}
