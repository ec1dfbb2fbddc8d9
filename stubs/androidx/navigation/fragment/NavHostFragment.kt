// Stand-in for the Navigation library's NavHostFragment, which no registry here serves for the
// support Fragment: it reads app:navGraph and app:defaultNavHost from its layout, shows the graph's
// start destination, and as the default host takes the back button for its own back stack.
package androidx.navigation.fragment

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.navigation.NavController
import androidx.navigation.indexOf
import androidx.navigation.reference

class NavHostFragment : Fragment() {

    private var graphId = 0
    private var defaultNavHost = false

    lateinit var navController: NavController
        private set

    override fun onInflate(context: Context, attrs: AttributeSet, savedInstanceState: Bundle?) {
        super.onInflate(context, attrs, savedInstanceState)
        graphId = attrs.reference("navGraph")
        defaultNavHost = attrs.getAttributeBooleanValue(attrs.indexOf("defaultNavHost"), false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        navController = NavController(requireContext(), childFragmentManager, id, graphId)
        if (savedInstanceState == null) navController.showStart()
        if (defaultNavHost) requireFragmentManager().beginTransaction().setPrimaryNavigationFragment(this).commit()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            FrameLayout(inflater.context).apply {
                id = this@NavHostFragment.id
                tag = navController
            }
}

/** The controller of the NavHostFragment that holds this fragment. */
fun Fragment.findNavController(): NavController =
        generateSequence(this) { it.parentFragment }.filterIsInstance<NavHostFragment>().first().navController
