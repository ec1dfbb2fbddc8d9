package com.torrarix.taskit.extras

import java.util.Calendar

/**
 * Helper to format a task date as day and time
 *
 */
object DateUtil {

    const val SECOND_MILLIS = 1000
    const val MINUTE_MILLIS = 60 * SECOND_MILLIS
    const val HOUR_MILLIS = 60 * MINUTE_MILLIS
    const val DAY_MILLIS = 24 * HOUR_MILLIS

    /**
     * Values below 10^12 are taken as seconds, so 1500000000 becomes 1500000000000 ms. Fields are
     * unpadded, so 09:05 prints as 9:5.
     */
    fun getTimeAgo(mTime: Long): String {
        // If timestamp given in seconds, convert to milliseconds
        val time = if (mTime < 1000000000000L) mTime * SECOND_MILLIS else mTime

        val cal = Calendar.getInstance()
        cal.timeInMillis = time

        val day = cal.get(Calendar.DAY_OF_MONTH)
        val hour = cal.get(Calendar.HOUR_OF_DAY)
        val min = cal.get(Calendar.MINUTE)

        return String.format("Day %s at %s:%s", day, hour, min)
    }
}
