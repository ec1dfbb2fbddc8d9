package com.torrarix.taskit

import android.app.AlarmManager
import android.os.Looper
import android.support.design.bottomappbar.BottomAppBar
import android.view.View
import android.view.ViewGroup

import com.torrarix.taskit.data.TasksRepository
import com.torrarix.taskit.data.TasksDataSource
import com.torrarix.taskit.services.NotificationReceiver

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Helpers that drive the app as it runs: a fresh database each test, the main activity, idling. */
object TestApp {

    val app get() = RuntimeEnvironment.getApplication()

    val dao: TasksDataSource get() = TasksRepository.getInstance(app).getDao()

    /**
     * Each test starts on an empty database in its own application's folder. The view models'
     * factory keeps the first test's application, so the database is opened here first.
     */
    fun reset() {
        val instance = TasksRepository::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
        (instance.get(null) as TasksRepository?)?.close()
        instance.set(null, null)
        TasksRepository.getInstance(app)
        MainActivity.RUNNING = false
    }

    fun start(): ActivityController<MainActivity> =
            Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }

    /** The alarms set for a component: by default those that post a task's reminder. */
    fun taskAlarms(target: Class<*> = NotificationReceiver::class.java) =
            shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
                    .filter { shadowOf(it.operation).savedIntent.component!!.className == target.name }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun MainActivity.clickMenu(id: Int) {
        findViewById<BottomAppBar>(R.id.bottom_app_bar).menu.performIdentifierAction(id, 0)
        idle()
    }

    fun <T : View> View.all(type: Class<T>): List<T> =
            listOfNotNull(type.takeIf { it.isInstance(this) }?.cast(this)) +
                    ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).all(type) } } ?: emptyList())
}
