/*
 * Handles the three task actions for a Task passed as a parcelable extra. Every call first builds
 * the PendingIntent that would deliver ACTION_TASK for that task to NotificationReceiver, keyed by
 * task id. ACTION_SCHEDULE sets an alarm with it at task.date, and ACTION_CANCEL cancels that
 * alarm. ACTION_DONE, sent by the notification's Done button, marks the task completed in the
 * database and removes its notification.
 */
package com.torrarix.taskit.services

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log

import com.torrarix.taskit.data.TasksRepository
import com.torrarix.taskit.data.models.Task

class ScheduleTaskReceiver: BroadcastReceiver() {

    companion object {
        const val TAG = "script"
        // Actions
        const val ACTION_SCHEDULE ="taski_schedule"
        const val ACTION_DONE = "taski_done"
        const val ACTION_CANCEL = "taski_cancel"
        // keys
        const val TASK = "taski"
    }

    override fun onReceive(context: Context?, intent: Intent?) {

        Log.i(TAG, "ScheduleTaskReceiver - onReceive()")
        // The action and the Task extra are both required; a missing one throws before any alarm
        // or database work.
        val action = checkNotNull(intent!!.action)

        val task = checkNotNull(intent.getParcelableExtra<Task>(TASK))

        val date = task.date
        val taskId = task.id

        // Intent for notifications
        val notification = Intent(context, NotificationReceiver::class.java)
        notification.action = NotificationReceiver.ACTION_TASK
        val bundle = Bundle()
        bundle.putParcelable(TASK, task)
        notification.putExtras(bundle)
        // PendingIntent matching ignores extras, so target, action and request code taskId
        // identify one alarm per task; building it the same way here lets ACTION_CANCEL match what
        // ACTION_SCHEDULE set, and FLAG_UPDATE_CURRENT stores the newest Task in it.
        val pi = PendingIntent.getBroadcast(context, taskId, notification, PendingIntent.FLAG_UPDATE_CURRENT)
        // Notification alarm
        val alarm = context!!.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        when (action) {
            ACTION_SCHEDULE -> {
                //scheduling notification for task
                Log.i(TAG, "ScheduleTaskReceiver - ACTION_SCHEDULE")

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // From KitKat on, plain set may be deferred, so setExact keeps the time; date
                    // is wall-clock millis.
                    alarm.setExact(AlarmManager.RTC, date, pi)
                    Log.i(TAG, "ScheduleTaskReceiver - scheduled")
                } else {
                    alarm.set(AlarmManager.RTC, date, pi)
                    Log.i(TAG, "ScheduleTaskReceiver - scheduled")
                }
            }
            // Writes the whole Task from the intent back by id, so any column changed in the
            // database since the alarm was set is overwritten by this copy.
            ACTION_DONE -> {
                Log.i(TAG, "ScheduleTaskReceiver - ACTION_DONE")
                //when has done the task
                task.completed = true
                // Update task completed on database
                TasksRepository.getInstance(context).getDao().update(task)
                (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(taskId)
                Log.i(TAG, "ScheduleTaskReceiver - task done")
            }
            // Removes only the pending alarm; a notification already shown stays.
            ACTION_CANCEL -> {
                Log.i(TAG, "ScheduleTaskReceiver - ACTION_CANCEL")

                // Canceling the notification
                alarm.cancel(pi)
                Log.i(TAG, "ScheduleTaskReceiver - task canceled")
            }
        }
    }
}
