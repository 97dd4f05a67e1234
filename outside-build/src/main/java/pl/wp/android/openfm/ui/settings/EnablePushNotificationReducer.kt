/*
 * Reducer used after an enable request; it sets ENABLED without reading the Async result, so
 * loading or failure also yields ENABLED.
 */
package pl.wp.android.openfm.ui.settings

import com.airbnb.mvrx.Async

object EnablePushNotificationReducer : (SettingsState, Async<Unit>) -> SettingsState {
    override fun invoke(state: SettingsState, result: Async<Unit>): SettingsState {
        return state.copy(pushNotificationState = PushNotificationState.ENABLED)
    }
}
