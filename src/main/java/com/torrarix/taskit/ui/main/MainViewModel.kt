package com.torrarix.taskit.ui.main

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData

import com.torrarix.taskit.data.TasksRepository
import com.torrarix.taskit.data.models.Task

class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val tasksRepository = TasksRepository.getInstance(application)
    private val mutableTasks = MutableLiveData<List<Task>>()

    fun getTasks(): LiveData<List<Task>> {

        // Reloads from the dao on every call. If getAll returns null, the previous value stays.
        // true sorts after false, and reversed then moves open priority tasks first, each group
        // in reverse stored order. For example, [A priority open, B plain, C priority done]
        // becomes B,C,A and then A,C,B.
        tasksRepository.getDao().getAll()?.apply {
            val sorted = sortedBy {
                it.hasPriority && !it.completed
            }
                .reversed()
            mutableTasks.postValue(sorted.toMutableList())
        }

        return mutableTasks
    }

    fun onSortBy(type: TaskFilterType) {
        when (type) {
            TaskFilterType.PRIORITY -> {
                // Sorts the list currently held. If nothing has been loaded yet, null is posted
                // again.
                val tasks = mutableTasks.value
                    ?.sortedByDescending {
                        it.hasPriority
                    }?.toMutableList()

                mutableTasks.postValue(tasks)
            }
            TaskFilterType.COMPLETED -> {
                val tasks = mutableTasks.value
                    ?.sortedByDescending {
                        it.completed
                    }?.toMutableList()

                mutableTasks.postValue(tasks)
            }
            else -> {
                val tasks = mutableTasks.value
                    ?.sortedByDescending {
                        // Newest date first. Tasks without a date (0) go to the end.
                        it.date
                    }
                    ?.toMutableList()
                mutableTasks.postValue(tasks)
            }
        }
    }

}
