/*
 * Reducer that writes the fetched push notification setting into the settings state.
 */
package pl.wp.android.openfm.ui.settings

import com.airbnb.mvrx.Async

object FetchNotificationsSettingsReducer : (SettingsState, Async<PushNotificationState>) -> SettingsState {
    override fun invoke(state: SettingsState, fetchedState: Async<PushNotificationState>): SettingsState {
        // When the Async holds no value, such as Uninitialized or Fail, the state becomes
        // UNINITIALIZED instead of keeping its earlier value.
        val pushNotificationState = fetchedState() ?: PushNotificationState.UNINITIALIZED

        return state.copy(pushNotificationState = pushNotificationState)
    }
}
