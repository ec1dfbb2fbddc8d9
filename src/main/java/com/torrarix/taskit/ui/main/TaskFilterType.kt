/*
 * Sort orders for the task list: by date, priority or completion.
 */
package com.torrarix.taskit.ui.main

enum class TaskFilterType {
    DATE,
    PRIORITY,
    COMPLETED
}
