/*
 * Immutable MvRx settings state holding push notification status and an optional GDPR agreement
 * change request.
 */
package pl.wp.android.openfm.ui.settings

import com.airbnb.mvrx.MvRxState

/**
 * Defaults to uninitialized push notifications and a null GDPR change request.
 */
data class SettingsState(
    val pushNotificationState: PushNotificationState = PushNotificationState.UNINITIALIZED,
    val changeGdprAgreementRequest: ChangeGdprAgreementRequest? = null
) : MvRxState
