/*
 * On each broadcast it starts NotifyDailyForTasks once right away, then sets a daily repeating
 * alarm that starts the same service at 7:00 local time today.
 */
package com.torrarix.taskit.services

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import java.util.Calendar

class ScheduleCheckDailyReceiver : BroadcastReceiver() {

    companion object {
        const val TAG = "script"
        const val HOUR_TO_CHECK_FOR_TODAY_TASKS = 7
    }

    override fun onReceive(context: Context?, intent: Intent?) {

        Log.i(TAG, "ScheduleCheckDailyReceiver - onReceive()")

        // Start service intent
        val start = Intent(context, NotifyDailyForTasks::class.java)
        // Runs the daily check now, separately from the alarm set below.
        context!!.startService(start)

        // Daily check schedule
        val repeat = PendingIntent.getService(context, 0,
                Intent(context, NotifyDailyForTasks::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT)

        // Today
        val today = Calendar.getInstance()
        today.timeInMillis = System.currentTimeMillis()
        // set to 7 am
        today[Calendar.HOUR_OF_DAY] = HOUR_TO_CHECK_FOR_TODAY_TASKS
        today[Calendar.MINUTE] = 0
        // Seconds and milliseconds keep their current values.

        // Schedule for every day
        val alarm = (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

        // If 7:00 has already passed today, the start time lies in the past and the first alarm
        // fires at once. Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on
        // every broadcast, so setRepeating replaces the earlier alarm instead of adding another.
        // RTC alarms do not wake a sleeping device.
        alarm.setRepeating(
                AlarmManager.RTC,
                today.timeInMillis,
                AlarmManager.INTERVAL_DAY, repeat)

        Log.i(TAG, "ScheduleCheckDailyReceiver - scheduled")
    }
}
