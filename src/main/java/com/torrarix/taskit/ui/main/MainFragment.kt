/*
 * Shows the task list: each list emitted by the view model's LiveData is loaded into a fresh
 * TasksAdapter, and the fragment itself is that adapter's row click callback. A tap stores the
 * task in TaskItApp.selectedTask and navigates to the new-task screen, and onResume clears that
 * field again. Sort requests arrive through TaskItApp.iFilterTaskListener, which is set in
 * onAttach. They go to the view model, whose reposted list comes back through the same observer.
 */
package com.torrarix.taskit.ui.main

import android.app.Activity
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.navigation.fragment.findNavController

import com.torrarix.taskit.R
import com.torrarix.taskit.TaskItApp
import com.torrarix.taskit.data.models.Task

import kotlinx.android.synthetic.main.main_fragment.view.*

import java.io.File

/**
 * Implementing (Task) -> Unit lets this fragment be passed directly to TasksAdapter as its click
 * handler.
 */
class MainFragment : Fragment(), IFilterTasksListener, (Task) -> Unit {

    private lateinit var viewModel: MainViewModel
    private lateinit var adapter: TasksAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)
    }

    override fun onResume() {
        super.onResume()

        // Clearing here means a task picked earlier is no longer selected once the list is showing
        // again.
        TaskItApp.selectedTask = null
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        return inflater.inflate(R.layout.main_fragment, container, false).apply {
            // This first adapter stays empty until the observer in onActivityCreated replaces it.
            adapter = TasksAdapter(this@MainFragment)
            recycler_tasks.layoutManager = LinearLayoutManager(context)
            recycler_tasks.adapter = adapter
        }
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // onFilter uses viewModel, which is set only in onActivityCreated, so sort requests must
        // come after that.
        TaskItApp.iFilterTaskListener = this
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        viewModel = ViewModelProviders.of(this).get(MainViewModel::class.java)
        // Using viewLifecycleOwner ties updates to the view's lifecycle, so the view!! lookups
        // inside run while a view exists.
        viewModel.getTasks().observe(
                viewLifecycleOwner,
                Observer { list ->
                    showNoTasksMessage(list!!.isEmpty())
                    // Every emission, including a re-sort, swaps in a new adapter, so the whole
                    // list is redrawn.
                    adapter = TasksAdapter(this).apply { addAll(list) }
                    view!!.recycler_tasks.adapter = adapter
                }
        )
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater?.inflate(R.menu.main_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item!!.itemId) {
            R.id.action_rate_app, R.id.action_feedback -> {
                startPlaystoreAppPage(activity!!)
            }
            R.id.action_share_app -> {
                startShareApp(activity!!)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * TasksAdapter calls this on a card tap; the task is handed over through the shared TaskItApp
     * field, not navigation arguments.
     */
    override fun invoke(task: Task) {
        TaskItApp.selectedTask = task
        findNavController().navigate(R.id.action_mainFragment_to_newTaskFragment)
    }

    private fun showNoTasksMessage(show: Boolean) {
        if (show) {
            view!!.message.visibility = View.VISIBLE
            view!!.recycler_tasks.visibility = View.GONE
        } else {
            view!!.message.visibility = View.GONE
            view!!.recycler_tasks.visibility = View.VISIBLE
        }
    }

    override fun onFilter(type: TaskFilterType) {
        // The view model posts a re-sorted copy of its current list, which reaches the observer
        // above.
        viewModel.onSortBy(type)
    }

    /**
     * Share this app installer or apk with the friends
     * on the phone.
     */
    private fun startShareApp(activity: Activity) {
        // The APK path is the installed package's sourceDir, and the intent is limited to the
        // com.android.bluetooth package; any exception is only printed.
        try {
            val packageName = activity.packageName
            val packageInfo = activity.packageManager.getPackageInfo(packageName, 0)
            val file = File(packageInfo.applicationInfo.sourceDir)
            val intent = Intent()
            intent.action = Intent.ACTION_SEND
            intent.setDataAndType(
                    Uri.fromFile(file),
                    "application/vnd.android.package-archive"
            )
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))
            intent.setPackage("com.android.bluetooth")
            activity.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun startPlaystoreAppPage(context: Activity) {
        val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + context.packageName)
        )
        // NO_HISTORY drops the store screen from the back stack once it is left, and NEW_DOCUMENT
        // with MULTIPLE_TASK opens it as its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_DOCUMENT or Intent.FLAG_ACTIVITY_MULTIPLE_TASK)

        try {
            // Only an ActivityNotFoundException from this first launch is caught.
            context.startActivity(intent)
        } catch (anfe: ActivityNotFoundException) {
            // no store app installed, open the web page instead
            context.startActivity(
                    Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + context.packageName)
                    )
            )
        }
    }

}
