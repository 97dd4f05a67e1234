/*
 * Receives Firebase Cloud Messaging pushes and shows each one as a notification. When the service
 * is created, it sets up the notification channel on Android O and later. For each incoming
 * message, the string provider builds the notification data and the notification controller
 * displays it.
 */
package pl.wp.android.openfm.services.push

import android.annotation.SuppressLint
import android.os.Build
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import core.radio.player.app.framework.notification.NotificationController
import core.radio.player.app.util.text.StringProvider
import org.koin.android.ext.android.inject

/**
 * onNewToken is not overridden here, so the lint warning about token refresh is suppressed.
 */
@SuppressLint("MissingFirebaseInstanceTokenRefresh")
class FirebasePushMessagingService : FirebaseMessagingService() {

    /**
     * Koin injects both dependencies lazily, on first access.
     */
    val stringProvider: StringProvider by inject()
    val notificationHelper: NotificationController by inject()

    override fun onMessageReceived(message: RemoteMessage) {

        // Title and body fall back to default texts, the channel id comes from the data payload
        val notificationData = stringProvider.createNotificationData(message)
        notificationHelper.showNotification(notificationData)
    }

    override fun onCreate() {
        super.onCreate()

        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationHelper.createNotificationChannel()
        }
    }
}
