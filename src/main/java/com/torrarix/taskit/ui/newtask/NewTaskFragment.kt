/*
 * Screen for creating a new task or editing the one held in TaskItApp.selectedTask; which mode
 * applies is decided once, in onCreate. While attached, the fragment registers itself in TaskItApp
 * as the save listener. A save checks the details text and the chosen date, writes the task
 * through NewTaskViewModel, broadcasts ACTION_SCHEDULE to ScheduleTaskReceiver and then goes back.
 * The options menu toggles priority, picks a future date in a bottom-sheet picker, or broadcasts
 * ACTION_CANCEL and deletes the task. The view model is only obtained in onActivityCreated, so
 * saving and the menu actions rely on that step having run.
 */
package com.torrarix.taskit.ui.newtask

import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.app.AlertDialog
import android.support.v7.widget.AppCompatEditText
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import com.github.florent37.singledateandtimepicker.dialog.SingleDateAndTimePickerDialog
import com.torrarix.taskit.R
import com.torrarix.taskit.TaskItApp
import com.torrarix.taskit.data.models.Task
import com.torrarix.taskit.services.ScheduleTaskReceiver

import java.util.Calendar
import java.util.Date

class NewTaskFragment() : Fragment(), SaveTaskClickListener {

    /**
     * True when an existing task was handed over through TaskItApp.selectedTask; it picks update
     * over insert in onSaveTaskClicked and switches the header text in onActivityCreated.
     */
    private var edit = false
    /**
     * The task being built or edited; every menu action and the save path mutate this one object.
     */
    private var editingTask: Task? = null

    /**
     * Assigned in onCreateOptionsMenu; changePriorityState reads it, so that method must only run
     * after the menu is created.
     */
    private lateinit var priorityMenuItem: MenuItem
    private lateinit var viewModel: NewTaskViewModel

    override
    fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        editingTask = TaskItApp.selectedTask
        // A non-null shared selection means edit mode, so the caller must clear selectedTask
        // before opening this screen for a new task.
        edit = editingTask != null

        if (!edit) editingTask = Task()
    }

    override
    fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                     savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.new_task_fragment, container, false)
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // Registering here lets a save action outside the fragment reach onSaveTaskClicked;
        // onDetach clears it so a detached fragment is no longer called.
        TaskItApp.saveTaskClickListener = this
    }

    override fun onDetach() {
        super.onDetach()
        TaskItApp.saveTaskClickListener = null
    }

    override fun onSaveTaskClicked() {
        // The !! throws if the view has not been created or has already been destroyed.
        val editText = view!!.findViewById<AppCompatEditText>(R.id.edt_task_details)

        val taskDetails = editText?.text.toString()

        // check if the task have a details
        if (taskDetails.trim().isEmpty()) {
            Toast.makeText(context, getString(R.string.task_details_is_empty), Toast.LENGTH_LONG).show()
            return // don't save the task
        }

        // check if the date is set
        if (editingTask!!.date == 0L) {
            showSetDateSuggest()
            return
        }

        when {
            edit -> {
                editingTask!!.detail = taskDetails
                viewModel.onUpdateTask(editingTask)
                Log.v(TAG, "Task updated")
            }

            else -> {
                // The id is the current time in seconds, which fits in an Int where milliseconds
                // would not.
                editingTask?.id = (System.currentTimeMillis() / 1000).toInt()
                editingTask!!.detail = taskDetails
                viewModel.onSaveTask(editingTask)
                Log.v(TAG, "Task saved")
            }
        }

        if (editingTask!!.date != 0L) {

            // Delete sends the same TASK extra with ACTION_CANCEL, so the key and task payload
            // must stay in step with this schedule broadcast.
            val intent = Intent(activity, ScheduleTaskReceiver::class.java)

            val bundle = Bundle()
            bundle.putParcelable(ScheduleTaskReceiver.TASK, editingTask)

            intent.action = ScheduleTaskReceiver.ACTION_SCHEDULE
            intent.putExtras(bundle)

            // The broadcast is sent only after the task has been written, and it carries the task
            // with its final id and date.
            activity?.sendBroadcast(intent)
        }

        // return to the previous fragment
        activity?.onBackPressed()
    }

    private fun showSetDateSuggest() {

        AlertDialog.Builder(context!!)
                .setMessage(R.string.suggest_date_dialog_message)
                .setPositiveButton(R.string.str_ok, null)
                .create()
                .show()
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater?.inflate(R.menu.newtask_menu, menu)

        // The item is kept so the star icon can be redrawn whenever priority is toggled.
        priorityMenuItem = menu!!.findItem(R.id.action_favorite)

        // It is called here so that an edited task which already has priority shows the filled
        // star as soon as the menu appears.
        changePriorityState()

        super.onCreateOptionsMenu(menu, inflater)
    }

    override
    fun onOptionsItemSelected(item: MenuItem?): Boolean {

        when (item!!.itemId) {

            R.id.action_delete -> {

                // The cancel broadcast is only sent when a date was set, because only dated tasks
                // get scheduled on save.
                if (editingTask!!.date != 0L) {
                    val intent = Intent(context, ScheduleTaskReceiver::class.java)
                    val bundle = Bundle()
                    bundle.putParcelable(ScheduleTaskReceiver.TASK, editingTask)
                    intent.action = ScheduleTaskReceiver.ACTION_CANCEL
                    intent.putExtras(bundle)

                    activity?.sendBroadcast(intent)
                }
                viewModel.onDeleteTask(editingTask)
                Log.v(TAG, "Task deleted")

                activity?.onBackPressed()
            }

            R.id.action_favorite -> {
                // This only changes the in-memory task; it is persisted when the user saves.
                editingTask?.hasPriority = !editingTask!!.hasPriority

                changePriorityState()

            }
            // mustBeOnFuture keeps the picker from offering past times, so the stored date is
            // ahead of the moment it is picked.
            R.id.action_alarm -> {    // Datepicker
                SingleDateAndTimePickerDialog.Builder(context)
                        .bottomSheet()
                        .title(getString(R.string.select_date))
                        .titleTextColor(ResourcesCompat.getColor(resources, R.color.secondaryColor, null))
                        .mustBeOnFuture()
                        .mainColor(ResourcesCompat.getColor(resources, R.color.secondaryColor, null))
                        .listener(object : SingleDateAndTimePickerDialog.Listener {
                            override
                            fun onDateSelected(date: Date) {

                                val fullDate = date.toLocaleString()
                                var day = fullDate.take(6)
                                Log.i(TAG, "D&M: $day")
                                var hourAndMinute = fullDate.drop(12).take(5)
                                Log.i(TAG, "H&M: $hourAndMinute")

                                // Epoch milliseconds are stored for scheduling, and the display
                                // text is computed once so lists need not reformat it.
                                editingTask?.date = date.time
                                editingTask?.dateDisplay = getDateDisplay(date)
                            }
                        })
                        .build()
                        .display()
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * If the task falls on today's calendar day (same year and day of year), this returns just
     * "hour:minute", so 14:30 gives "14:30". Any other day gives "day-month-year <at>
     * hour:minute", with 1 added to the month because Calendar.MONTH counts from 0.
     */
    private fun getDateDisplay(taskDate: Date): String {
        val at = getString(R.string.at)

        val now = Calendar.getInstance()
        now.time = Date()

        val taskDateCalendar = Calendar.getInstance()
        taskDateCalendar.time = taskDate

        return when {
            // a task on another day shows its full date
            now[Calendar.YEAR] != taskDateCalendar[Calendar.YEAR] || now[Calendar.DAY_OF_YEAR] !=
                    taskDateCalendar[Calendar.DAY_OF_YEAR] -> {

                "%s-%s-%s %s %s:%s"
                        .format(
                                taskDateCalendar[Calendar.DAY_OF_MONTH],
                                taskDateCalendar[Calendar.MONTH] + 1,
                                taskDateCalendar[Calendar.YEAR],
                                at,
                                taskDate.hours,
                                taskDateCalendar[Calendar.MINUTE])
            }
            else -> "%s:%s".format(taskDate.hours, taskDateCalendar[Calendar.MINUTE])
        }
    }

    private fun changePriorityState() {
        // change the priority icon state
        if (editingTask != null)
            priorityMenuItem.icon =
                    if (editingTask!!.hasPriority) {
                        ResourcesCompat.getDrawable(resources, R.drawable.ic_star_filled, null)
                    } else {
                        ResourcesCompat.getDrawable(resources, R.drawable.ic_star_outline,
                                null)
                    }
    }

    override
    fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The view model must exist before onSaveTaskClicked or onOptionsItemSelected use it.
        viewModel = ViewModelProviders.of(this)[NewTaskViewModel::class.java]

        // In edit mode the header and the text field are filled from the existing task, so saving
        // without changes keeps its details.
        if (edit) {
            val messageTextView = view!!.findViewById<TextView>(R.id.message)
            messageTextView.text = getString(R.string.edit_task)

            val editText = view!!.findViewById<AppCompatEditText>(R.id.edt_task_details)
            editText.setText(editingTask!!.detail)
        }
    }

    companion object {
        const val TAG = "script"
    }
}
