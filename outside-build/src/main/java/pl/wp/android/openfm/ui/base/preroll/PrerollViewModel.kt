/*
 * View model over PrerollState that exposes the preroll use case. MvRx creates it through the
 * companion factory.
 */
package pl.wp.android.openfm.ui.base.preroll

import com.airbnb.mvrx.MvRxViewModelFactory
import com.airbnb.mvrx.ViewModelContext
import org.koin.android.ext.android.inject
import org.koin.core.parameter.parametersOf
import pl.wp.android.openfm.presentation.viewmodel.BaseViewModel
import pl.wp.android.openfm.usecase.ads.preroll.PrerollUseCase

class PrerollViewModel(
    state: PrerollState,
    val prerollUseCase: PrerollUseCase
) : BaseViewModel<PrerollState>(state) {
    companion object : MvRxViewModelFactory<PrerollViewModel, PrerollState> {
        @JvmStatic
        override fun create(
            viewModelContext: ViewModelContext,
            state: PrerollState
        ): PrerollViewModel {
            // This is a lazy Koin lookup through the activity. Reading it on the next line creates
            // a new view model, with the MvRx-supplied state as the factory parameter.
            val viewModel: PrerollViewModel by viewModelContext.activity.inject { parametersOf(state) }
            return viewModel
        }
    }
}
