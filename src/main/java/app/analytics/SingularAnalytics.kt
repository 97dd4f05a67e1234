/*
 * Sends the app's analytics events to the Singular SDK and writes a Logcat line before each send.
 * setGlobalProperties attaches device and build details as global properties. Each track method
 * either builds a JSONObject payload for Singular.eventJSON or sends a bare event name through
 * Singular.event. trackAdRevenue checks its arguments first and, on bad input, warns through
 * Sentry's Logcat adapter instead of sending. The object keeps no state of its own, so each call
 * stands alone.
 */
package app.analytics

import android.os.Build
import android.util.Log
import com.singular.sdk.Singular
import com.singular.sdk.SingularAdData
import io.sentry.android.core.SentryLogcatAdapter
import org.json.JSONObject

object SingularAnalytics {

    /**
     * Mixes fixed strings with android.os.Build values, which are read again on every call.
     */
    fun setGlobalProperties() {
        Singular.setGlobalProperty("app_version", "4.5.1", true)
        Singular.setGlobalProperty("app_version_code", "2013813133", true)
        Singular.setGlobalProperty("platform", "android", true)
        Singular.setGlobalProperty("device_model", Build.MODEL, true)
        Singular.setGlobalProperty("device_manufacturer", Build.MANUFACTURER, true)
        Singular.setGlobalProperty("os_version", Build.VERSION.RELEASE, true)
        Singular.setGlobalProperty("api_level", Build.VERSION.SDK_INT.toString(), true)
        Singular.setGlobalProperty("build_type", "release", true)
    }

    fun trackSplashScreenShown(adId: String) {
        val data = JSONObject().apply {
            // The logged adIdAvailable flag repeats this comparison against the fixed zero ID, so
            // a change here must also be made in the log line.
            put("ad_id_available", adId != "00000000-0000-0000-0000-000000000000")
            put("app_version", "4.5.1")
        }
        Log.i("SingularAnalytics", "Sending Singular event=splash_screen_shown adIdAvailable=${adId != "00000000-0000-0000-0000-000000000000"}")
        Singular.eventJSON("splash_screen_shown", data)
    }

    fun trackAppOpen(deepLinkUrl: String?) {
        val data = JSONObject().apply {
            put("app_version", "4.5.1")
            put("os_version", Build.VERSION.RELEASE)
            put("device_model", Build.MODEL)
            // A blank but non-null URL is still sent here, yet the log reports
            // deepLinkPresent=false because it uses isNullOrBlank.
            if (deepLinkUrl != null) put("deep_link_url", deepLinkUrl)
        }
        Log.i("SingularAnalytics", "Sending Singular event=app_open deepLinkPresent=${!deepLinkUrl.isNullOrBlank()}")
        Singular.eventJSON("app_open", data)
    }

    fun trackPlaybackStarted(station: String?, artist: String?, track: String?) {
        val data = JSONObject().apply {
            // putOpt drops null values, so station="Jazz FM" with a null artist and track sends
            // {"station_name":"Jazz FM"}, while the log still prints artist=null.
            putOpt("station_name", station)
            putOpt("artist", artist)
            putOpt("track", track)
        }
        Log.i("SingularAnalytics", "Sending Singular event=playback_started station=$station artist=$artist")
        Singular.eventJSON("playback_started", data)
    }

    fun trackPlaybackStopped() {
        Log.i("SingularAnalytics", "Sending Singular event=playback_stopped")
        Singular.event("playback_stopped")
    }

    fun trackPlaybackPaused(station: String?, artist: String?) {
        // Follows the same putOpt null rule as trackPlaybackStarted and sends no track field.
        val data = JSONObject().apply {
            putOpt("station_name", station)
            putOpt("artist", artist)
        }
        Log.i("SingularAnalytics", "Sending Singular event=playback_paused station=$station artist=$artist")
        Singular.eventJSON("playback_paused", data)
    }

    fun trackMediaSessionStarted() {
        Log.i("SingularAnalytics", "Sending Singular event=media_session_started")
        Singular.event("media_session_started")
    }

    fun trackMediaSessionEnded() {
        Log.i("SingularAnalytics", "Sending Singular event=media_session_ended")
        Singular.event("media_session_ended")
    }

    fun trackAdRevenue(platform: String, currency: String, revenue: Double) {
        // Revenue of 0.0 or a currency of " " returns here after the warning, so Singular never
        // receives that ad revenue.
        if (revenue <= 0.0 || currency.isBlank() || platform.isBlank()) {
            SentryLogcatAdapter.w("SingularAnalytics", "trackAdRevenue skipped: invalid params platform=$platform currency=$currency revenue=$revenue")
            return
        }
        Log.i("SingularAnalytics", "Sending Singular adRevenue platform=$platform currency=$currency revenue=$revenue")
        val adData = SingularAdData(platform, currency, revenue)
        Singular.adRevenue(adData)
    }
}
