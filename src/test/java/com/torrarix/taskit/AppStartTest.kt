/*
 * Checks under Robolectric that the activity named by the launcher intent opens on an empty list,
 * with the no-tasks message, bottom app bar and add button all visible. setUp empties the database
 * first, so no task left by another test can hide the message.
 */
package com.torrarix.taskit

import android.app.Activity
import android.support.design.bottomappbar.BottomAppBar
import android.support.design.widget.FloatingActionButton
import android.view.View
import android.widget.TextView

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Before
    fun setUp() = TestApp.reset()

    @Test
    fun launcherShowsTheEmptyList() {
        val context = TestApp.app
        // The activity comes from the package's launch intent, so the manifest's launcher entry is
        // tested too. The !! fails the test if none is declared.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch)
                .setup().get()

        val message = activity.findViewById<TextView>(R.id.message)
        assertEquals(View.VISIBLE, message.visibility)
        assertEquals(context.getString(R.string.no_tasks), message.text)
        assertEquals(View.VISIBLE, activity.findViewById<BottomAppBar>(R.id.bottom_app_bar).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<FloatingActionButton>(R.id.fab_add).visibility)
    }
}
