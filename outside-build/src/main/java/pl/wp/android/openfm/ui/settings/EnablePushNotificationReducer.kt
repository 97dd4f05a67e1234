package pl.wp.android.openfm.ui.settings

import com.airbnb.mvrx.Async

object EnablePushNotificationReducer : (SettingsState, Async<Unit>) -> SettingsState {
    /**
     * The Async argument is never read, so every call yields ENABLED.
     */
    override fun invoke(state: SettingsState, it: Async<Unit>): SettingsState {
        val pushNotificationState = PushNotificationState.ENABLED

        return state.copy(pushNotificationState = pushNotificationState)
    }
}
