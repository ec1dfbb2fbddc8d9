/*
 * Keeps process-wide state in a companion object, so the activity and fragments share listeners
 * and the selected task without referencing each other.
 */
package com.torrarix.taskit

import android.app.Application

import com.torrarix.taskit.data.models.Task
import com.torrarix.taskit.ui.main.IFilterTasksListener
import com.torrarix.taskit.ui.newtask.SaveTaskClickListener

class TaskItApp : Application() {

    companion object {
        lateinit var iFilterTaskListener: IFilterTasksListener
        var saveTaskClickListener: SaveTaskClickListener? = null
        var selectedTask: Task? = null
    }
}
