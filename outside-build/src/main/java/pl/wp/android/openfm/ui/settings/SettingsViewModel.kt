/*
 * Holds the settings screen state for MvRx, with the reader and push subscription use cases
 * supplied at construction. MvRx creates instances through the companion factory, which asks Koin
 * for the view model and passes the state MvRx supplies as the parameter, so the use cases come
 * from Koin definitions.
 */
package pl.wp.android.openfm.ui.settings

import app.core.common.shared.domain.usecase.push.SettingsSyncUseCase
import app.core.common.shared.domain.usecase.push.SettingsUpdateUseCase
import app.core.common.shared.domain.usecase.settings.SettingsReader
import app.core.common.shared.presentation.base.BaseViewModel
import com.airbnb.mvrx.MvRxViewModelFactory
import com.airbnb.mvrx.ViewModelContext
import org.koin.android.ext.android.inject
import org.koin.core.parameter.parametersOf

class SettingsViewModel(
    initialState: SettingsState,
    private val getNotificationsSettings: SettingsReader,
    private val subscribeToPushNotification: SettingsUpdateUseCase,
    private val unsubscribeFromPushNotification: SettingsSyncUseCase
) : BaseViewModel<SettingsState>(initialState) {

    // Companion object exposing the MvRx view model factory.
    companion object :
        MvRxViewModelFactory<SettingsViewModel, SettingsState> {

        /**
         * JvmStatic also exposes create as a static Java method on SettingsViewModel, next to the
         * companion instance method.
         */
        @JvmStatic
        override fun create(
            viewModelContext: ViewModelContext,
            state: SettingsState
        ): SettingsViewModel? {
            val activity = viewModelContext.activity
            // The view model is resolved by Koin with the given state as its parameter.
            val viewModel: SettingsViewModel by activity.inject { parametersOf(state) }
            // Reading the lazy delegate resolves it here, so a missing or mismatched Koin
            // definition fails on this line.
            return viewModel
        }

        /**
         * Null leaves the initial state to MvRx's default way of building it.
         */
        override fun initialState(viewModelContext: ViewModelContext): SettingsState? {
            return null
        }
    }
}
