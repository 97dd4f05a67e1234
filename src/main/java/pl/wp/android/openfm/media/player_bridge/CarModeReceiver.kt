/*
 * Reacts to system broadcasts about car mode and USB detachment. Entering car mode brings the
 * app's launcher activity to the front. Leaving car mode, or detaching a USB device or accessory,
 * runs one shared disconnect path. That path first clears the Android Auto connected flag through
 * a Hilt entry point, then starts the media session service with a car-mode-exit action. Each step
 * catches its own failure, so one failing does not skip the other.
 */
package pl.wp.android.openfm.media.player_bridge

import android.app.UiModeManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import androidauto.AppDependencies

import dagger.hilt.android.EntryPointAccessors

import io.sentry.android.core.SentryLogcatAdapter

/**
 * Broadcast receiver that detects when Car Mode is toggled or USB devices are detached.
 */
class CarModeReceiver : BroadcastReceiver() {

    // Clears the Android Auto connected state and tells the media service that the car is gone.
    private fun disconnectAndroidAuto(context: Context, reason: String) {
        SentryLogcatAdapter.w(TAG, "Forcing Android Auto disconnect state reason=$reason")

        // If the entry point lookup or the flag update fails, the failure is only reported, and
        // the service notification below still runs.
        runCatching {
            val appContext = context.applicationContext
            val appDeps = EntryPointAccessors.fromApplication(
                appContext,
                AppDependencies::class.java,
            )
            appDeps.androidAutoState.setConnected(false)
        }.onFailure { throwable ->
            SentryLogcatAdapter.e(TAG, "Failed to clear Android Auto connection state reason=$reason", throwable)
        }

        try {
            val intent = Intent(context, InjectedMediaSessionService::class.java).apply {
                action = "pl.wp.android.openfm.action.SYSTEM_CAR_MODE_EXIT"
            }
            // Any exception from starting the service, including a refused background start, is
            // logged rather than thrown out of the receiver.
            context.startService(intent)
        } catch (exception: Exception) {
            SentryLogcatAdapter.e(TAG, "Failed to notify media service about disconnect reason=$reason", exception)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The mode type is only logged, not used to choose a branch; it is null when the service
        // is unavailable.
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        val currentModeType = uiModeManager?.currentModeType
        val extras = intent.extras?.keySet()?.joinToString(prefix = "[", postfix = "]")
        Log.i(TAG, "onReceive action=${intent.action} currentModeType=$currentModeType extras=$extras")

        when (val action = intent.action) {
            UiModeManager.ACTION_ENTER_CAR_MODE -> {
                Log.i(TAG, "Car mode entered - launching host app")
                try {
                    // A receiver has no activity task, so NEW_TASK is needed. The other flags
                    // reuse an existing top instance. If the package has no launch intent, nothing
                    // starts.
                    val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)?.apply {
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_CLEAR_TOP or
                            Intent.FLAG_ACTIVITY_SINGLE_TOP
                    }
                    if (launchIntent != null) {
                        context.startActivity(launchIntent)
                    }
                } catch (exception: Exception) {
                    SentryLogcatAdapter.e(TAG, "Failed to launch host app on car mode entry", exception)
                }
            }
            UiModeManager.ACTION_EXIT_CAR_MODE -> disconnectAndroidAuto(context, "car-mode-exit")
            "android.hardware.usb.action.USB_DEVICE_DETACHED",
            "android.hardware.usb.action.USB_ACCESSORY_DETACHED",
            -> {
                // The action is appended to the reason, for example
                // "usb-detached:android.hardware.usb.action.USB_DEVICE_DETACHED".
                disconnectAndroidAuto(context, "usb-detached:${intent.action}")
            }
        }
    }

    companion object {
        private const val TAG = "CarModeReceiver"
    }
}
