/*
 * Works out the epoch milliseconds of the start of today in the device's time zone.
 */
package com.velnozo.dolphindict.utils

import java.util.Calendar

object DateUtils {

    /**
     * Today's local midnight, in milliseconds.
     */
    fun getToday(): Long {
        val calendar = Calendar.getInstance()
        // HOUR_OF_DAY is the 24-hour field, so 0 means midnight.
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar.timeInMillis
    }
}
