/*
 * Base for fragments whose content is one EpoxyRecyclerView driven by an MvRxEpoxyController. The
 * controller is created lazily and restores its saved state in onCreate. In onCreateView it is
 * attached to the view with epoxyRecyclerViewId inside the layoutId layout, and it saves its state
 * along with the fragment's.
 */
package pl.wp.android.openfm.ui.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.airbnb.epoxy.EpoxyRecyclerView

import pl.wp.android.openfm.R
import pl.wp.android.openfm.ui.base.core.MvRxEpoxyController

abstract class BaseEpoxyFragment : BaseFragment() {

    abstract fun createEpoxyController(): MvRxEpoxyController

    /**
     * Lazy, so each fragment instance keeps one controller across view recreations.
     */
    val epoxyController: MvRxEpoxyController by lazy { createEpoxyController() }

    /**
     * Assigned in onCreateView, so touching it earlier throws.
     */
    lateinit var recyclerView: EpoxyRecyclerView

    /**
     * Open, so subclasses can point at a different view id.
     */
    open val epoxyRecyclerViewId = R.id.recyclerView

    override fun invalidate() {
        recyclerView.requestModelBuild()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        epoxyController.onRestoreInstanceState(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(layoutId, container, false)

        recyclerView = view.findViewById(epoxyRecyclerViewId)
        recyclerView.setController(epoxyController)

        return view
    }

    override fun onDestroyView() {
        recyclerView.clear()
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        epoxyController.onSaveInstanceState(outState)
    }
}
