package com.torrarix.taskit.services

import android.app.IntentService
import android.content.Intent

import com.torrarix.taskit.data.TasksRepository

import java.util.Calendar
import java.util.Date

/**
 * Counts the tasks left later today and sends the count to NotificationReceiver as ACTION_INFO.
 */
class NotifyDailyForTasks: IntentService("NotifyDailyForTasks") {

    override fun onHandleIntent(workIntent: Intent?) {

        var totalTasks = 0
        val tasksDb = TasksRepository.getInstance(applicationContext)

        // Current time today
        val today = Calendar.getInstance().apply {
            time = Date(System.currentTimeMillis())
        }

        tasksDb.getDao().getAll()?.forEach {

            val taskDate = Calendar.getInstance().apply {
                time = Date(it.date)
            }

            // Open task, same day and task hour is > current hour
            if(
                !it.completed && taskDate[Calendar.YEAR] == today[Calendar.YEAR]
                && taskDate[Calendar.DAY_OF_YEAR] == today[Calendar.DAY_OF_YEAR]
                &&
                taskDate[Calendar.HOUR_OF_DAY] > today[Calendar.HOUR_OF_DAY]) {
                // Only the day and hour are compared, so a task at 14:30 counts at 13:59 but not
                // at 14:00.
                totalTasks++
            }
        }

        // Sent once, after counting, with the total.
        if(totalTasks >= 1) {
            // There is at least 1 task today
            val info = Intent(applicationContext, NotificationReceiver::class.java).apply {
                action = NotificationReceiver.ACTION_INFO
                putExtra(NotificationReceiver.KEY_TASKS_TODAY, totalTasks)
            }

            applicationContext.sendBroadcast(info)
        }
    }
}
