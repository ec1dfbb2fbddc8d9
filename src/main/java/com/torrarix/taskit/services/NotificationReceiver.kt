/*
 * Builds and posts a notification for one of two broadcast actions. ACTION_TASK carries a Task and
 * gives a notification with a Done button that broadcasts ACTION_DONE back to
 * ScheduleTaskReceiver, while ACTION_INFO carries a count of today's tasks and gives a summary
 * text. Both share one builder with sound, lights and auto-cancel, and tapping either opens
 * MainActivity. Task notifications use the task id as notification id, so a later Done can cancel
 * exactly that one; the info summary is dropped while MainActivity.RUNNING is true.
 */
package com.torrarix.taskit.services

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.RingtoneManager
import android.os.Bundle
import android.support.v4.app.NotificationCompat
import android.util.Log

import com.torrarix.taskit.MainActivity
import com.torrarix.taskit.R
import com.torrarix.taskit.data.models.Task

/**
 * Receive task to set as notification
 *
 */
class NotificationReceiver : BroadcastReceiver() {

    companion object {
        const val TAG = "script"
        const val ACTION_TASK = "at"
        const val ACTION_INFO = "ai"
        const val KEY_TASKS_TODAY = "ktt"
    }

    override fun onReceive(context: Context?, data: Intent?) {

        Log.i(TAG, "NotificationReceiver - onReceive()")
        val appName = context!!.getString(R.string.app_name)

        var message: String? = null
        // Notification id for the info summary, so repeated info broadcasts replace each other;
        // ACTION_TASK swaps in task.id so each task gets its own slot.
        var id = 1024

        val builder = NotificationCompat.Builder(context,
                "janedoe_task_it")
                .setPriority(Notification.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(context.resources,
                        R.mipmap.ic_launcher))
                .setLights(Color.GREEN, 2000, 2500)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))

        // When schedule alarm to show task
        val action = data!!.action

        when (action) {
            ACTION_TASK -> {
                // Throws IllegalStateException when the Task extra is missing, before anything is
                // posted.
                val task = checkNotNull(data.getParcelableExtra<Task>(ScheduleTaskReceiver.TASK))

                // Clickable actions receiver
                val doneIntent = Intent(context, ScheduleTaskReceiver::class.java)
                val bundle = Bundle()
                bundle.putParcelable(ScheduleTaskReceiver.TASK, task)
                doneIntent.putExtras(bundle)
                doneIntent.action = ScheduleTaskReceiver.ACTION_DONE
                // Request code task.id gives each task its own Done PendingIntent;
                // FLAG_UPDATE_CURRENT replaces its Task extra with this one instead of keeping an
                // older copy.
                val actionPi = PendingIntent.getBroadcast(
                        context,
                        task.id,
                        doneIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT)

                builder.addAction(R.drawable.ic_done, context.getString(R.string.done), actionPi)

                message = task.detail
                id = task.id
                Log.i(TAG, "NotificationReceiver - TASK")

            }
            ACTION_INFO -> {
                // Info about the remaining tasks today

                val tasksToday = data.getIntExtra(KEY_TASKS_TODAY, 1)

                // Fills the resource's placeholder with tasksToday, which is 1 when the extra is
                // absent.
                message = String.format(
                        context.getString(R.string.you_have_tasks_today),
                        tasksToday
                )

                Log.i(TAG, "NotificationReceiver - INFO")
            }
        }

        // Any action other than the two above leaves message null, so this throws and no
        // notification is shown.
        message = checkNotNull(message)

        // Notification on click
        val pi = PendingIntent.getActivity(context, 0,
                Intent(context, MainActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT)

        builder.setContentTitle(appName).apply {
            setContentText(message)
            setTicker(message)
            setContentIntent(pi)
        }

        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The auto-cancel and lights flags are OR'ed into whatever flags the builder already set.
        val notification = builder.build().apply {
            flags = flags or Notification.FLAG_SHOW_LIGHTS
            flags = flags or Notification.FLAG_AUTO_CANCEL
        }

        // The daily info is not shown while the app is running

        if (MainActivity.RUNNING && data.action == ACTION_INFO) {
            return
        }

        // Posting with an id already in use replaces that earlier notification.
        nm.notify(id, notification)
        Log.i(TAG, "NotificationReceiver - show notification")
    }
}
