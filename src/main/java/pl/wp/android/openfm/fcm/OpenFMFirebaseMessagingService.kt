/*
 * Receives Firebase Cloud Messaging callbacks. Incoming messages are passed only to the base
 * class, and each refreshed token is logged and then handed to Singular.
 */
package pl.wp.android.openfm.fcm

import android.util.Log

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.singular.sdk.Singular

class OpenFMFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d("OpenFMFCM", "FCM token refreshed")
        Singular.setFCMDeviceToken(token)
    }
}
