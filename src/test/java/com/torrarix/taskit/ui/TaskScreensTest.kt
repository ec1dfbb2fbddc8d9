/*
 * Drives the list and task screens under Robolectric: adding through the add button, typing
 * details, picking a date in the dialog, saving, editing, starring, deleting and sorting. Each
 * test then checks what reached the database through TestApp.dao, which alarms AlarmManager holds
 * and what the list rows show. The helper extensions on MainActivity wrap each gesture and call
 * idle() after it. That way fragment transactions, LiveData updates and broadcasts queued on the
 * main looper have run before the next step reads the screen.
 */
package com.torrarix.taskit.ui

import android.arch.core.internal.SafeIterableMap
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.support.design.bottomappbar.BottomAppBar
import android.support.design.chip.Chip
import android.support.design.widget.FloatingActionButton
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.TextView
import android.widget.TimePicker

import com.torrarix.taskit.MainActivity
import com.torrarix.taskit.R
import com.torrarix.taskit.TestApp
import com.torrarix.taskit.TestApp.all
import com.torrarix.taskit.TestApp.clickMenu
import com.torrarix.taskit.TestApp.idle
import com.torrarix.taskit.data.models.Task
import com.torrarix.taskit.services.ScheduleTaskReceiver
import com.torrarix.taskit.ui.main.MainFragment
import com.torrarix.taskit.ui.main.MainViewModel

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

import java.io.File
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class TaskScreensTest {

    @Before
    fun setUp() = TestApp.reset()

    /**
     * The same button opens an empty task screen from the list and saves on the task screen.
     */
    private fun MainActivity.fab() = findViewById<FloatingActionButton>(R.id.fab_add)

    /**
     * Seconds and milliseconds are zeroed because the picker works to the minute. Without this,
     * the picked time would not equal the saved task's date.
     */
    private fun tomorrowAt(hour: Int, minute: Int): Calendar = Calendar.getInstance().apply {
        add(Calendar.DAY_OF_MONTH, 1)
        set(Calendar.HOUR_OF_DAY, hour)
        set(Calendar.MINUTE, minute)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }

    /** On the task screen: the alarm item's dialog, a date and a time picked, OK. */
    private fun MainActivity.pickDate(date: Calendar) {
        // The alarm menu item opens the date dialog, and the latest dialog is taken as the one
        // just shown.
        clickMenu(R.id.action_alarm)
        val sheet = ShadowDialog.getLatestDialog().window!!.decorView
        // all() walks the dialog's whole view tree, and single() fails unless exactly one picker
        // is found.
        sheet.all(DatePicker::class.java).single().updateDate(date[Calendar.YEAR], date[Calendar.MONTH], date[Calendar.DAY_OF_MONTH])
        sheet.all(TimePicker::class.java).single().apply {
            currentHour = date[Calendar.HOUR_OF_DAY]
            currentMinute = date[Calendar.MINUTE]
        }
        // The OK button is found by its label, the platform ok string.
        sheet.all(Button::class.java).single { it.text == getString(android.R.string.ok) }.performClick()
        idle()
    }

    /**
     * The first click opens the task screen. After details and date are filled, the second click
     * saves, and later steps expect the list back.
     */
    private fun MainActivity.addTask(detail: String, date: Calendar) {
        fab().performClick()
        idle()
        findViewById<EditText>(R.id.edt_task_details).setText(detail)
        pickDate(date)
        fab().performClick()
        idle()
    }

    /**
     * Only the rows the RecyclerView has laid out as children, not every item of its adapter.
     */
    private fun MainActivity.rows() = findViewById<RecyclerView>(R.id.recycler_tasks).let { recycler ->
        (0 until recycler.childCount).map { recycler.getChildAt(it) }
    }

    @Test
    fun addTwoTasks() {
        val activity = TestApp.start().get()
        val first = tomorrowAt(10, 30)
        val second = tomorrowAt(18, 5)

        activity.addTask("Buy milk", first)
        Thread.sleep(1000) // the new task's id is the second it is saved in
        activity.addTask("Call Ann", second)

        // The tasks are expected in the order they were saved.
        val tasks = TestApp.dao.getAll()!!
        assertEquals(listOf("Buy milk", "Call Ann"), tasks.map { it.detail })
        assertEquals(listOf(first.timeInMillis, second.timeInMillis), tasks.map { it.date })
        // Compared as sets, so the order in which AlarmManager lists alarms does not matter.
        assertEquals(setOf(first.timeInMillis, second.timeInMillis), TestApp.taskAlarms().map { it.triggerAtTime }.toSet())
        val rows = activity.rows()
        // Rows are compared as sets because the list's sort order is not under test here.
        assertEquals(tasks.map { it.detail }.toSet(), rows.map { it.findViewById<TextView>(R.id.row_task_details).text.toString() }.toSet())
        assertEquals(tasks.map { it.dateDisplay }.toSet(), rows.map { it.findViewById<Chip>(R.id.row_task_date).chipText.toString() }.toSet())
    }

    @Test
    fun todayNextYearShowsInFullInAShortLocale() {
        val locale = Locale.getDefault()
        Locale.setDefault(Locale("yo")) // dates and times such as "18 12 2027 9:0:0", under 17 characters
        try {
            val activity = TestApp.start().get()
            // Today at 09:00, a year ahead, so the date is neither today nor tomorrow and falls in
            // another year.
            val date = tomorrowAt(9, 0).apply { add(Calendar.DAY_OF_MONTH, -1); add(Calendar.YEAR, 1) }
            activity.addTask("Buy milk", date)

            // Calendar.MONTH counts from 0, hence the + 1; hour and minute are not zero-padded.
            // For 5 March next year the expected text is 5-3-<year>, the at string, then 9:0.
            assertEquals("%s-%s-%s %s 9:0".format(date[Calendar.DAY_OF_MONTH], date[Calendar.MONTH] + 1, date[Calendar.YEAR], activity.getString(R.string.at)),
                    TestApp.dao.getAll()!!.single().dateDisplay)
        } finally {
            // Restored so later tests run in the usual locale.
            Locale.setDefault(locale)
        }
    }

    @Test
    fun savingWantsADetailAndADate() {
        val activity = TestApp.start().get()
        // Saving with empty details shows a toast and stays on the task screen.
        activity.fab().performClick()
        idle()

        activity.fab().performClick()
        idle()
        assertEquals(activity.getString(R.string.task_details_is_empty), ShadowToast.getTextOfLatestToast())

        // With details but no date, saving opens a dialog that suggests a date instead of saving.
        activity.findViewById<EditText>(R.id.edt_task_details).setText("Buy milk")
        activity.fab().performClick()
        idle()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(activity.getString(R.string.suggest_date_dialog_message),
                dialog.findViewById<TextView>(android.R.id.message).text.toString())

        // Neither attempt stored a task or set an alarm.
        assertEquals(emptyList<Task>(), TestApp.dao.getAll())
        assertEquals(emptyList<Any>(), TestApp.taskAlarms())
    }

    @Test
    fun editKeepsTheIdAndSchedulesAgain() {
        val activity = TestApp.start().get()
        val date = tomorrowAt(9, 0)
        activity.addTask("Buy milk", date)
        val id = TestApp.dao.getAll()!!.single().id

        // Tapping the row opens the task screen in edit mode: the header reads edit_task and the
        // field holds the saved text.
        activity.rows().single().performClick()
        idle()
        assertEquals(activity.getString(R.string.edit_task), activity.findViewById<TextView>(R.id.message).text.toString())
        val details = activity.findViewById<EditText>(R.id.edt_task_details)
        assertEquals("Buy milk", details.text.toString())
        details.setText("Buy oat milk")
        activity.fab().performClick()
        idle()

        val task = TestApp.dao.getAll()!!.single()
        assertEquals(id, task.id)
        assertEquals("Buy oat milk", task.detail)
        // Two ACTION_SCHEDULE broadcasts, one per save, yet one alarm remains, so scheduling the
        // same task again replaces its alarm instead of adding one.
        assertEquals(2, shadowOf(TestApp.app).broadcastIntents.count { it.action == ScheduleTaskReceiver.ACTION_SCHEDULE })
        assertEquals(date.timeInMillis, TestApp.taskAlarms().single().triggerAtTime)
        assertEquals("Buy oat milk", activity.rows().single().findViewById<TextView>(R.id.row_task_details).text.toString())

        // Coming back to the list leaves it one observer of the tasks, not one per visit.
        val list = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.fragments.single() as MainFragment
        // The same MainViewModel the list fragment gets from ViewModelProviders, so this is the
        // LiveData the list observes.
        val tasks = ViewModelProviders.of(list).get(MainViewModel::class.java).getTasks()
        // Read by reflection from LiveData's private mObservers field, whose map holds one entry
        // per observer. Because it is an internal field, a library change could rename it.
        assertEquals(1, (LiveData::class.java.getDeclaredField("mObservers").apply { isAccessible = true }.get(tasks) as SafeIterableMap<*, *>).size())
    }

    @Test
    fun starFlipsAndIsSaved() {
        val activity = TestApp.start().get()
        activity.fab().performClick()
        idle()
        // The star state is read from the drawable resource the menu item's icon was created from.
        val star = { shadowOf(activity.findViewById<BottomAppBar>(R.id.bottom_app_bar).menu.findItem(R.id.action_favorite).icon).createdFromResId }
        assertEquals(R.drawable.ic_star_outline, star())

        // Outline, filled, outline, then filled again after the third tap, so the task saved below
        // should have priority.
        activity.clickMenu(R.id.action_favorite)
        assertEquals(R.drawable.ic_star_filled, star())
        activity.clickMenu(R.id.action_favorite)
        assertEquals(R.drawable.ic_star_outline, star())
        activity.clickMenu(R.id.action_favorite)

        activity.findViewById<EditText>(R.id.edt_task_details).setText("Buy milk")
        activity.pickDate(tomorrowAt(9, 0))
        activity.fab().performClick()
        idle()
        assertEquals(true, TestApp.dao.getAll()!!.single().hasPriority)
    }

    @Test
    fun deleteCancelsTheAlarmAndRemovesTheTask() {
        val activity = TestApp.start().get()
        // Delete is reached from the task's edit screen.
        activity.addTask("Buy milk", tomorrowAt(9, 0))
        activity.rows().single().performClick()
        idle()

        activity.clickMenu(R.id.action_delete)

        assertEquals(emptyList<Any>(), TestApp.taskAlarms())
        assertEquals(emptyList<Task>(), TestApp.dao.getAll())
        // After the delete, the list is back, empty, with its message showing.
        assertEquals(View.VISIBLE, activity.findViewById<TextView>(R.id.message).visibility)
        assertEquals(0, activity.rows().size)
    }

    private fun MainActivity.details() = rows().map { it.findViewById<TextView>(R.id.row_task_details).text.toString() }

    @Test
    fun sortSheetReordersTheList() {
        val now = System.currentTimeMillis()
        TestApp.dao.add(Task(1, "starred", now + 1000, hasPriority = true))
        TestApp.dao.add(Task(2, "completed", now + 2000, completed = true))
        TestApp.dao.add(Task(3, "plain", now + 3000))
        val activity = TestApp.start().get()
        // The default order puts the starred task first and the completed one last, although the
        // completed task is due before the plain one.
        assertEquals(listOf("starred", "plain", "completed"), activity.details())

        // Opens the sort sheet through the bottom bar's only ImageButton, picks a radio option and
        // returns the rows in their new order.
        val sort = { option: Int ->
            activity.findViewById<BottomAppBar>(R.id.bottom_app_bar).all(ImageButton::class.java).single().performClick()
            idle()
            ShadowDialog.getLatestDialog().findViewById<RadioButton>(option).performClick()
            idle()
            activity.details()
        }
        // By date, the latest due date comes first, whatever the star or completion.
        assertEquals(listOf("plain", "completed", "starred"), sort(R.id.radio_filter_date))
        // By priority, the order is the same as the default.
        assertEquals(listOf("starred", "plain", "completed"), sort(R.id.radio_filter_priority))
        // With the completed option, completed tasks come first and the rest follow by due date,
        // earliest first.
        assertEquals(listOf("completed", "starred", "plain"), sort(R.id.radio_filter_completed))
    }

    @Test
    @Config(qualifiers = "h1000dp")
    fun dateChipColours() {
        val now = System.currentTimeMillis()
        TestApp.dao.add(Task(1, "overdue", now - 60000))
        TestApp.dao.add(Task(2, "overdue starred", now - 60000, hasPriority = true))
        TestApp.dao.add(Task(3, "starred", now + 60000, hasPriority = true))
        TestApp.dao.add(Task(4, "completed", now - 60000, completed = true))
        TestApp.dao.add(Task(5, "other", now + 60000))
        val activity = TestApp.start().get()

        val colour = { name: Int -> activity.resources.getColor(name, null) }
        // Expected rule: completed is green whatever its date. Otherwise a past date gives
        // secondaryColor even when starred, and everything else gives primaryColor.
        assertEquals(mapOf("overdue" to colour(R.color.secondaryColor), "overdue starred" to colour(R.color.secondaryColor),
                "starred" to colour(R.color.primaryColor), "completed" to colour(R.color.green), "other" to colour(R.color.primaryColor)),
                activity.rows().associate {
                    it.findViewById<TextView>(R.id.row_task_details).text.toString() to
                            it.findViewById<Chip>(R.id.row_task_date).chipIconTint!!.defaultColor
                })
    }

    @Test
    fun menuOpensTheStoreAndSharesThePackage() {
        val activity = TestApp.start().get()
        val store = "details?id=" + activity.packageName
        // Both rate and feedback open the market URI for this package.
        listOf(R.id.action_rate_app, R.id.action_feedback).forEach {
            activity.clickMenu(it)
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals("market://$store", intent.dataString)
        }

        activity.clickMenu(R.id.action_share_app)
        val share = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        // Share targets the Bluetooth package and attaches the installed APK from sourceDir.
        assertEquals("com.android.bluetooth", share.`package`)
        assertEquals("application/vnd.android.package-archive", share.type)
        assertEquals(Uri.fromFile(File(activity.applicationInfo.sourceDir)), share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))

        // Without a store app the web page opens; without Bluetooth the share is dropped.
        shadowOf(TestApp.app).checkActivities(true)
        // Registered for this exact http URL, so the fallback has to build precisely this string.
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/$store"))
        shadowOf(activity.packageManager).addResolveInfoForIntent(web, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" }
        })
        activity.clickMenu(R.id.action_rate_app)
        assertEquals(web.dataString, shadowOf(activity).nextStartedActivity.dataString)
        activity.clickMenu(R.id.action_share_app)
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }
}
