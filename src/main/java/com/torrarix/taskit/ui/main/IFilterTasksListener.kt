/*
 * Callback contract through which a chosen TaskFilterType reaches its listener.
 */
package com.torrarix.taskit.ui.main

interface IFilterTasksListener {

    fun onFilter(type: TaskFilterType)

}
