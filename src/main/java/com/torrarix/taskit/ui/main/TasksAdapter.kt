/*
 * Shows a private list of tasks as row_task rows, binding each through TaskViewHolder and
 * reporting card taps to the callback given at construction.
 */
package com.torrarix.taskit.ui.main

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

import com.torrarix.taskit.R
import com.torrarix.taskit.data.models.Task

import kotlinx.android.synthetic.main.row_task.view.*

class TasksAdapter(private val taskClickListener: (Task) -> Unit)
    : RecyclerView.Adapter<TaskViewHolder>() {

    private val data = ArrayList<Task>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TaskViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.row_task, parent, false)
        return TaskViewHolder(view)
    }

    override fun getItemCount(): Int = data.size

    override fun onBindViewHolder(holder: TaskViewHolder, position: Int) {
        val item = data[position]
        holder.bind(item)
        // The listener is set on every bind, so a recycled holder reports the task it now shows.
        holder.itemView.row_task_card.setOnClickListener {
            taskClickListener.invoke(item)
        }
    }

    fun add(task: Task) {
        data.add(task)
        notifyDataSetChanged()
    }

    // This replaces the contents: old rows are cleared, then the given list's elements are copied
    // in, so an empty list leaves the adapter empty.
    fun addAll(tasks: List<Task>) {
        data.clear()
        notifyDataSetChanged()
        data.addAll(tasks)
        notifyDataSetChanged()
    }

}
