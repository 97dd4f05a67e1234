package pl.wp.android.openfm.ui.base.core

import com.airbnb.epoxy.EpoxyController
import com.airbnb.mvrx.MvRxState
import com.airbnb.mvrx.withState
import pl.wp.android.openfm.presentation.viewmodel.BaseViewModel
import pl.wp.android.openfm.ui.base.BaseEpoxyFragment

/**
 * Builds the epoxy models from the view model's current state,
 * but only while the fragment has a view and isn't being removed.
 */
internal class SimpleControllerLambda<S : MvRxState>(
    private val fragment: BaseEpoxyFragment,
    private val viewModel: BaseViewModel<S>,
    private val buildModels: EpoxyController.(state: S) -> Unit
) : (EpoxyController) -> Unit {
    /**
     * Models are built only while the fragment has a view and is not being removed. Otherwise this
     * call builds nothing.
     */
    override fun invoke(controller: EpoxyController) {
        if (fragment.view != null && !fragment.isRemoving) {
            withState(viewModel) { buildModels(controller, it) }
        }
    }
}
