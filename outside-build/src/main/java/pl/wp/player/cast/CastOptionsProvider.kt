/*
 * Supplies the Cast framework's options from PlayerSettings.castSettings: the receiver application
 * ID, plus a media notification and an expanded controller that point at the configured
 * activities.
 */
package pl.wp.player.cast

import android.content.Context
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.SessionProvider
import com.google.android.gms.cast.framework.media.CastMediaOptions
import com.google.android.gms.cast.framework.media.MediaIntentReceiver
import com.google.android.gms.cast.framework.media.NotificationOptions
import sdk.player.core.PlayerSettings

class CastOptionsProvider : OptionsProvider {

    override fun getCastOptions(context: Context): CastOptions? {
        // Null when no cast settings are configured.
        val castSettings = PlayerSettings.castSettings ?: return null
        // Indices 1 and 2 pick toggle playback and stop casting out of the three actions for the
        // compact notification view.
        val notificationOptions = NotificationOptions.Builder().setActions(
            listOf(
                MediaIntentReceiver.ACTION_SKIP_NEXT,
                MediaIntentReceiver.ACTION_TOGGLE_PLAYBACK,
                MediaIntentReceiver.ACTION_STOP_CASTING
            ), intArrayOf(1, 2)
        )
            .setTargetActivityClassName(castSettings.targetActivityClassName)
            .build()

        val mediaOptions = CastMediaOptions.Builder()
            .setNotificationOptions(notificationOptions)
            .setExpandedControllerActivityClassName(castSettings.expandedControllerActivityClassName)
            .build()

        return CastOptions.Builder()
            .setReceiverApplicationId(castSettings.receiverApplicationId)
            .setCastMediaOptions(mediaOptions)
            .build()
    }

    /**
     * No extra session providers are registered.
     */
    override fun getAdditionalSessionProviders(appContext: Context): List<SessionProvider>? = null
}
