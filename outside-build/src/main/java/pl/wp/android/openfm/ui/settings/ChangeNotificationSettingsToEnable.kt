/*
 * Reducer that marks push notifications as waiting to be enabled, copying every other field.
 */
package pl.wp.android.openfm.ui.settings

object ChangeNotificationSettingsToEnable : (SettingsState) -> SettingsState {
    override fun invoke(state: SettingsState) = state.copy(pushNotificationState = PushNotificationState.TO_ENABLE)
}
