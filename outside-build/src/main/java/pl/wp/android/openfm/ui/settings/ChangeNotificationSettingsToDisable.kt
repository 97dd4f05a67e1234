/*
 * Reducer that marks push notifications as waiting to be disabled, copying every other field.
 */
package pl.wp.android.openfm.ui.settings

object ChangeNotificationSettingsToDisable : (SettingsState) -> SettingsState {
    override fun invoke(state: SettingsState) = state.copy(pushNotificationState = PushNotificationState.TO_DISABLE)
}
