/*
 * Thin view model that passes the task screen's insert, update and delete calls to the DAO of the
 * shared TasksRepository instance.
 */
package com.torrarix.taskit.ui.newtask

import android.app.Application
import android.arch.lifecycle.AndroidViewModel

import com.torrarix.taskit.data.TasksRepository
import com.torrarix.taskit.data.models.Task

class NewTaskViewModel(application: Application) : AndroidViewModel(application) {

    private val tasksRepository: TasksRepository = TasksRepository.getInstance(application)

    fun onDeleteTask(currentTask: Task?) {

        currentTask?.let {
            tasksRepository.getDao().delete(it)
        }
    }

    fun onSaveTask(task: Task?) {
        // Unlike delete and update, which ignore a null task, this throws on null.
        tasksRepository.getDao().add(task!!)
    }

    fun onUpdateTask(task: Task?) {

        task?.let { tasksRepository.getDao().update(it) }
    }
}
