/*
 * Tests the reminder path from broadcasts to alarms to notifications. ScheduleTaskReceiver turns
 * schedule and cancel intents into AlarmManager alarms. Firing an alarm's PendingIntent posts a
 * notification, and its Done action completes the task. NotifyDailyForTasks posts a count of
 * today's tasks. Each test starts on an empty database through TestApp.reset, and each broadcast
 * or send is followed by idle(), so work queued on the main looper has run before anything is
 * asserted.
 */
package com.torrarix.taskit.services

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.support.design.chip.Chip

import com.torrarix.taskit.R
import com.torrarix.taskit.TestApp
import com.torrarix.taskit.TestApp.app
import com.torrarix.taskit.TestApp.idle
import com.torrarix.taskit.data.models.Task

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import java.util.Calendar
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class RemindersTest {

    @Before
    fun setUp() = TestApp.reset()

    /**
     * A getter, so it is evaluated at each use, after setUp, against the application of the
     * running test.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    private fun send(action: String, task: Task) {
        // The intent names the receiver class, so delivery needs no intent filter. The task
        // travels as an extra under ScheduleTaskReceiver.TASK.
        app.sendBroadcast(Intent(app, ScheduleTaskReceiver::class.java).setAction(action).putExtra(ScheduleTaskReceiver.TASK, task))
        idle()
    }

    /** A saved task whose alarm, set as the task screen sets it, has gone off. */
    private fun remind(): Task {
        // Due one minute ahead, so the alarm lies in the future. Its id, 7, is also the id its
        // notification is read back by.
        val task = Task(7, "Buy milk", System.currentTimeMillis() + 60000)
        TestApp.dao.add(task)
        send(ScheduleTaskReceiver.ACTION_SCHEDULE, task)
        // single() asserts that scheduling set exactly one reminder alarm. Sending its
        // PendingIntent fires it as AlarmManager would at trigger time.
        TestApp.taskAlarms().single().operation!!.send()
        idle()
        return task
    }

    @Test
    fun alarmPostsTheReminder() {
        val task = remind()

        // The notification is looked up by the task's id, so each task has its own notification.
        val notification = notifications.getNotification(task.id)
        assertEquals(app.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(task.detail, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(app.getString(R.string.done), notification.actions.single().title.toString())
    }

    @Test
    fun doneCompletesTheTask() {
        val task = remind()

        // Pressing Done sends the single action's PendingIntent directly.
        notifications.getNotification(task.id).actions.single().actionIntent.send()
        idle()

        assertEquals(true, TestApp.dao.getById(task.id.toString()).completed)
        // Completing through Done also removes the notification.
        assertEquals(0, notifications.size())
        // The list opened afterwards shows the completed colour, green, on the task's date chip.
        val chip = TestApp.start().get().findViewById<Chip>(R.id.row_task_date)
        assertEquals(app.getColor(R.color.green), chip.chipIconTint!!.defaultColor)
    }

    @Test
    fun cancelRemovesOnlyThatAlarm() {
        val kept = Task(1, "Buy milk", System.currentTimeMillis() + 60000)
        val cancelled = Task(2, "Call Ann", System.currentTimeMillis() + 120000)
        // Two alarms with different trigger times. After cancelling the second, only the first's
        // time remains, so cancel removes one task's alarm rather than all of them.
        send(ScheduleTaskReceiver.ACTION_SCHEDULE, kept)
        send(ScheduleTaskReceiver.ACTION_SCHEDULE, cancelled)

        send(ScheduleTaskReceiver.ACTION_CANCEL, cancelled)

        assertEquals(listOf(kept.date), TestApp.taskAlarms().map { it.triggerAtTime })
    }

    @Test
    fun dailyCountOfTodaysTasks() {
        // The count looks at the local hour: put the clock around noon, whatever the hour here.
        val zone = TimeZone.getDefault()
        // If it is 15:00 UTC, the zone becomes GMT-3, where it is 12:00; at 02:00 UTC it becomes
        // GMT+10. Near noon, hour + 4 still falls today.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT%+d".format(12 - Calendar.getInstance(TimeZone.getTimeZone("UTC"))[Calendar.HOUR_OF_DAY])))
        try {
            // at(days, hour) is the time `days` days from now at that hour and minute zero.
            // Seconds and milliseconds keep their current values.
            val at = { days: Int, hour: Int ->
                Calendar.getInstance().apply {
                    add(Calendar.DAY_OF_MONTH, days)
                    set(Calendar.HOUR_OF_DAY, hour)
                    set(Calendar.MINUTE, 0)
                }.timeInMillis
            }
            val hour = Calendar.getInstance()[Calendar.HOUR_OF_DAY]
            // Tasks 1 and 2 are later today, task 3 is at the start of the current hour and so not
            // ahead of now, and task 4 is tomorrow. The expected count of 2 means only the first
            // two count.
            listOf(at(0, hour + 2), at(0, hour + 4), at(0, hour), at(1, hour + 2)).forEachIndexed { i, date ->
                TestApp.dao.add(Task(i + 1, "task $i", date))
            }
            // Neither a done task today nor one on today's day number next month is left today.
            TestApp.dao.add(Task(5, "done", at(0, hour + 2), completed = true))
            // Same day number a month later, so the count has to compare the whole date, not only
            // the day of the month.
            TestApp.dao.add(Task(6, "next month", Calendar.getInstance().apply { timeInMillis = at(0, hour + 2); add(Calendar.MONTH, 1) }.timeInMillis))

            val activity = TestApp.start()
            // Starting the activity is expected to start NotifyDailyForTasks. Its intent is kept
            // so the service can be run by hand below.
            val service = shadowOf(app).nextStartedService
            assertEquals(NotifyDailyForTasks::class.java.name, service.component!!.className)
            // Exactly one daily alarm is expected: it repeats every INTERVAL_DAY and triggers at
            // 07:00 local time.
            val daily = TestApp.taskAlarms(NotifyDailyForTasks::class.java).single()
            assertEquals(AlarmManager.INTERVAL_DAY, daily.interval)
            val time = Calendar.getInstance().apply { timeInMillis = daily.triggerAtTime }
            assertEquals(listOf(7, 0), listOf(time[Calendar.HOUR_OF_DAY], time[Calendar.MINUTE]))

            // While the list is open the count is not posted; once it is closed, it is.
            Robolectric.buildIntentService(NotifyDailyForTasks::class.java, service).handleIntent()
            idle()
            // The service broadcasts ACTION_INFO with the count under KEY_TASKS_TODAY, and exactly
            // one such broadcast is expected after the first run.
            val counts = shadowOf(app).broadcastIntents.filter { it.action == NotificationReceiver.ACTION_INFO }
            assertEquals(listOf(2), counts.map { it.getIntExtra(NotificationReceiver.KEY_TASKS_TODAY, 0) })
            assertEquals(0, notifications.size())

            // Taking the activity through pause, stop and destroy ends the open-list state the
            // service checks before posting.
            activity.pause().stop().destroy()
            Robolectric.buildIntentService(NotifyDailyForTasks::class.java, service).handleIntent()
            idle()
            // The count is posted under the fixed notification id 1024, formatted into
            // you_have_tasks_today.
            assertEquals(app.getString(R.string.you_have_tasks_today, 2),
                    notifications.getNotification(1024).extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        } finally {
            // Restoring the zone keeps later tests in the same JVM off the shifted clock.
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun missingActionOrTaskThrows() {
        // Each receiver must throw IllegalStateException for an intent with a task but no action,
        // and for one with an action but no task.
        val task = Intent().putExtra(ScheduleTaskReceiver.TASK, Task(1, "Buy milk", 1))
        assertThrows(IllegalStateException::class.java) { ScheduleTaskReceiver().onReceive(app, task) }
        assertThrows(IllegalStateException::class.java) {
            ScheduleTaskReceiver().onReceive(app, Intent(ScheduleTaskReceiver.ACTION_SCHEDULE))
        }
        assertThrows(IllegalStateException::class.java) { NotificationReceiver().onReceive(app, task) }
        assertThrows(IllegalStateException::class.java) {
            NotificationReceiver().onReceive(app, Intent(NotificationReceiver.ACTION_TASK))
        }
    }
}
