/*
 * Hosts the app's navigation graph under a bottom app bar whose floating button adds a task on the
 * main screen and saves one on the new-task screen. A navigation listener keeps the button's icon,
 * its alignment and the bar's menu icon in step with the current destination. The menu icon opens
 * a bottom sheet of sort options, and each choice becomes a TaskFilterType passed to the app-wide
 * filter listener. Creation also sets a static running flag and, on a first start, broadcasts to
 * the daily-check receiver.
 */
package com.torrarix.taskit

import android.content.Intent
import android.os.Bundle
import android.support.design.bottomappbar.BottomAppBar
import android.support.design.widget.BottomSheetDialog
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.app.AppCompatActivity
import android.widget.RadioGroup

import androidx.navigation.findNavController

import com.torrarix.taskit.services.ScheduleCheckDailyReceiver
import com.torrarix.taskit.ui.main.TaskFilterType

import kotlinx.android.synthetic.main.main_activity.*

class MainActivity : AppCompatActivity() {

    // Read once, on first use, and kept after that, so a later reassignment in TaskItApp is not
    // seen here; the first read throws if the lateinit field is still unset.
    private val iFilterTaskListener by lazy { TaskItApp.iFilterTaskListener }
    // Read on each tap: the listener is the NewTaskFragment attached now, or null.
    private val saveTaskClickListener get() = TaskItApp.saveTaskClickListener
    // Lazy because the nav host exists only after setContentView, which runs before setupViews.
    private val navController by lazy { findNavController(R.id.nav_host_fragment) }

    override fun onSupportNavigateUp() = navController.navigateUp()


    private fun setupViews() {
        // Setup bottom app bar
        setSupportActionBar(bottom_app_bar)

        fab_add.setOnClickListener {
            // Taps on any other destination do nothing, and on the new-task screen a null listener
            // also makes the tap a no-op.
            when (navController.currentDestination.id) {
                R.id.newTaskFragment -> saveTaskClickListener?.onSaveTaskClicked()

                R.id.mainFragment -> navController.navigate(R.id.action_mainFragment_to_newTaskFragment)
            }
        }

        // Runs on every navigation. Example: going to newTaskFragment removes the menu icon, so
        // the sort sheet cannot be opened there, and moves a done-icon button to the end.
        navController.addOnNavigatedListener { _, destination ->
            when (destination.id) {
                R.id.newTaskFragment -> {
                    bottom_app_bar.navigationIcon = null
                    fab_add.setImageResource(R.drawable.ic_done)
                    bottom_app_bar.fabAlignmentMode = BottomAppBar.FAB_ALIGNMENT_MODE_END
                }
                R.id.mainFragment -> {
                    bottom_app_bar.navigationIcon = ResourcesCompat.getDrawable(resources, R.drawable.ic_menu, null)
                    fab_add.setImageResource(R.drawable.ic_add)
                    bottom_app_bar.fabAlignmentMode = BottomAppBar.FAB_ALIGNMENT_MODE_CENTER
                }
            }
        }

        // Setup sort bottom sheet
        val bottomSheetDialog = BottomSheetDialog(this)

        layoutInflater.inflate(R.layout.bottom_sheet_order, null).apply {
            findViewById<RadioGroup>(R.id.radio_group_sort).setOnCheckedChangeListener { _, checkedId ->
                // Hide bottom dialog sheet
                bottomSheetDialog.cancel()
                // Any other id, including -1 when the group's check is cleared, falls through to
                // COMPLETED.
                val filterType = when (checkedId) {
                    R.id.radio_filter_date -> TaskFilterType.DATE

                    R.id.radio_filter_priority -> TaskFilterType.PRIORITY

                    else -> TaskFilterType.COMPLETED
                }

                iFilterTaskListener.onFilter(filterType)
            }

            // Here this is the inflated sheet layout, not the activity.
            bottomSheetDialog.setContentView(this)
        }

        // set onclick listener to "bottom navigation icon"
        bottom_app_bar.setNavigationOnClickListener {
            bottomSheetDialog.show()
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_activity)

        setupViews()

        // Stays true only between this activity's onCreate and onDestroy.
        RUNNING = true

        // Schedule check out the daily tasks
        if (savedInstanceState == null) {
            sendBroadcast(Intent(this, ScheduleCheckDailyReceiver::class.java))
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        RUNNING = false
    }

    companion object {
        var RUNNING = false
    }
}
