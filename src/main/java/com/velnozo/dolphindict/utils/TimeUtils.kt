/*
 * Formats timestamps and durations as text and lists the calendar days between two dates, using
 * the device's time zone.
 */
package com.velnozo.dolphindict.utils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object TimeUtils {

    /**
     * A new formatter on each call, in the default locale and time zone.
     */
    fun formatTime(time: Long): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(time))

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from one hour on: 75,000 gives "1:15".
     */
    fun formatDuration(millis: Long): String {
        val seconds = millis / 1000
        return if (seconds >= 3600) {
            // 3,725,000 ms is 3,725 s, shown as "1:02:05"; leftover milliseconds are dropped.
            String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
        } else {
            String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60)
        }
    }

    /**
     * The days after start up to and including end, one Date per day at start's time of day. A
     * start 30 days before today's midnight gives the 30 days ending today.
     */
    fun getDaysBetween(start: Date, end: Date): List<Date> {
        val result = ArrayList<Date>()
        val calendar = Calendar.getInstance()
        calendar.time = start
        // Adding a day before the loop leaves start out. end is kept because the loop stops only
        // once the date is after it.
        calendar.add(Calendar.DAY_OF_YEAR, 1)
        while (!calendar.time.after(end)) {
            result.add(calendar.time)
            calendar.add(Calendar.DAY_OF_YEAR, 1)
        }
        return result
    }
}
