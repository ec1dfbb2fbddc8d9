/*
 * Callback through which a save action reaches the registered fragment.
 */
package com.torrarix.taskit.ui.newtask

interface SaveTaskClickListener {

    fun onSaveTaskClicked()
}
