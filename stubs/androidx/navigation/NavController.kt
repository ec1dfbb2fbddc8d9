// Stand-in for the Navigation library, which no registry here serves for the support Fragment:
// the members that this app calls. It reads the graph's fragments, actions and start destination,
// shows each destination by replacing the host's child fragment and keeps the back stack there.
package androidx.navigation

import android.app.Activity
import android.content.Context
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.util.AttributeSet
import android.view.View

import org.xmlpull.v1.XmlPullParser

class NavDestination(val id: Int, val className: String)

class NavController(
        private val context: Context,
        private val fragmentManager: FragmentManager,
        private val containerId: Int,
        graphId: Int) {

    fun interface OnNavigatedListener {
        fun onNavigated(controller: NavController, destination: NavDestination)
    }

    private val destinations = HashMap<Int, NavDestination>()
    private val actions = HashMap<Int, Int>()
    private var startDestination = 0
    private val backStack = ArrayList<NavDestination>()
    private val listeners = ArrayList<OnNavigatedListener>()

    val currentDestination: NavDestination
        get() = backStack.last()

    init {
        val parser = context.resources.getXml(graphId)
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType != XmlPullParser.START_TAG) continue
            when (parser.name) {
                "navigation" -> startDestination = parser.reference("startDestination")
                "fragment" -> parser.reference("id").let {
                    destinations[it] = NavDestination(it, parser.getAttributeValue(parser.indexOf("name")))
                }
                "action" -> actions[parser.reference("id")] = parser.reference("destination")
            }
        }
        // A pop leaves fewer entries than destinations past the first; the listeners hear the one shown then.
        fragmentManager.addOnBackStackChangedListener {
            if (backStack.size > fragmentManager.backStackEntryCount + 1) {
                backStack.subList(fragmentManager.backStackEntryCount + 1, backStack.size).clear()
                dispatchNavigated()
            }
        }
    }

    internal fun showStart() = show(destinations.getValue(startDestination))

    fun navigate(actionId: Int) = show(destinations.getValue(actions.getValue(actionId)))

    fun navigateUp(): Boolean {
        if (backStack.size < 2) return false
        fragmentManager.popBackStack()
        return true
    }

    fun addOnNavigatedListener(listener: OnNavigatedListener) {
        listeners.add(listener)
        if (backStack.isNotEmpty()) listener.onNavigated(this, currentDestination)
    }

    private fun show(destination: NavDestination) {
        val transaction = fragmentManager.beginTransaction()
                .replace(containerId, Fragment.instantiate(context, destination.className))
        if (backStack.isNotEmpty()) transaction.addToBackStack(null)
        transaction.commit()
        backStack.add(destination)
        dispatchNavigated()
    }

    private fun dispatchNavigated() = listeners.toList().forEach { it.onNavigated(this, currentDestination) }
}

internal fun AttributeSet.indexOf(name: String) = (0 until attributeCount).first { getAttributeName(it) == name }

internal fun AttributeSet.reference(name: String) = getAttributeResourceValue(indexOf(name), 0)

/** The view of a NavHostFragment carries its controller. */
fun Activity.findNavController(viewId: Int) = findViewById<View>(viewId).tag as NavController
