/*
 * Fills one task row with the detail text and a date chip whose icon tint marks the task as
 * overdue, priority or completed.
 */
package com.torrarix.taskit.ui.main

import android.content.res.ColorStateList
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.RecyclerView
import android.view.View

import com.torrarix.taskit.R
import com.torrarix.taskit.data.models.Task

import kotlinx.android.synthetic.main.row_task.view.*

class TaskViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    fun bind(task: Task) {

        itemView.row_task_details.text = task.detail
        itemView.row_task_date.chipText = task.dateDisplay
        // This is reset to visible on each bind because holders are reused; a row recycled from a
        // dateless task would otherwise stay hidden.
        itemView.row_task_date.visibility = View.VISIBLE

        // handle for null date
        if (task.date == 0L) {
            itemView.row_task_date.visibility = View.GONE
            return
        }

        val primary: Int
        // Order matters: an open overdue task gets secondaryColor even if it has priority, and a
        // completed priority task gets primaryColor, not green.
        when {
            !task.completed && task.date != 0L && task.date < System.currentTimeMillis()
            -> primary = ResourcesCompat.getColor(
                itemView.context.resources, R.color.secondaryColor,
                null
            )
            task.hasPriority
            -> primary = ResourcesCompat.getColor(itemView.context.resources, R.color.primaryColor, null)
            task.completed
            -> primary = ResourcesCompat.getColor(itemView.context.resources, R.color.green, null)
            else
            -> primary = ResourcesCompat.getColor(itemView.context.resources, R.color.primaryColor, null)
        }

        itemView.row_task_date.chipIconTint = ColorStateList.valueOf(primary)
    }
}
