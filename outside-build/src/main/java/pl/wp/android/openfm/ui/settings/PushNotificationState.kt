/*
 * Enum of five push notification states; the shown code gives them no data or behaviour.
 */
package pl.wp.android.openfm.ui.settings

enum class PushNotificationState {
    UNINITIALIZED,
    ENABLED,
    DISABLED,
    TO_ENABLE,
    TO_DISABLE
}
