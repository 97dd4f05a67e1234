/*
 * Receives calls from page JavaScript through its JavascriptInterface methods and hands them to
 * the callbacks passed into the constructor. On the way, it records a Sentry breadcrumb and/or a
 * logcat line, and it trims, validates or converts some arguments. The user id, login and
 * registration calls also report straight to the Singular SDK. The class keeps no mutable state of
 * its own. The WebView invokes these methods on its own background bridge thread rather than the
 * main thread, so each callback runs there too and must move any UI work itself.
 */
package app.mediasession

import android.util.Log
import android.webkit.JavascriptInterface
import app.analytics.TcfConsentParser
import com.singular.sdk.Singular
import io.sentry.android.core.SentryLogcatAdapter
import io.sentry.Sentry

/**
 * Bridge exposed to JavaScript as `window.superapp`.
 */
internal data class OpenFMWebInterface(
    private val onPlaybackStateChange: (String) -> Unit,
    private val onMetadataChange: (String) -> Unit,
    private val onOpenStation: (String) -> Unit,
    private val onStationSyncResult: (String, String, String) -> Unit,
    private val onFavoriteStationsSyncRequest: () -> Unit,
    private val onPlayOnAndroidAutoRequest: (String?) -> Unit,
    private val onPauseOnAndroidAutoRequest: () -> Unit,
    private val onUserIdChange: (String) -> Unit,
    private val onConsentChanged: (Boolean) -> Unit,
    private val onAdRevenue: (
        platform: String,
        currency: String,
        revenue: Double
    ) -> Unit,
) {

    @JavascriptInterface
    public fun setUserId(userId: String) {
        Sentry.addBreadcrumb("JS Bridge: setUserId called")
        Log.i("OpenFMWebInterface", "setUserId length=" + userId.length)
        // Trimming comes before the blank check, so "  " becomes "". That unsets the Singular
        // custom user id instead of setting a whitespace id.
        val normalizedUserId = userId.trim()
        if (normalizedUserId.isNotBlank()) {
            Singular.setCustomUserId(normalizedUserId)
        } else {
            Singular.unsetCustomUserId()
        }
        // This runs on both branches with the trimmed value, so an empty string reaches the
        // callback right after the id was unset.
        onUserIdChange(normalizedUserId)
    }

    @JavascriptInterface
    public fun trackAdRevenue(
        platform: String,
        currency: String,
        revenue: Double,
    ) {
        Sentry.addBreadcrumb("JS Bridge: trackAdRevenue(platform=" + platform + ", revenue=" + revenue + ")")
        // Writing the check as !(revenue > 0.0) rejects NaN as well as zero and negatives. For
        // example, revenue=0.0 or NaN with currency "EUR" only logs a warning and never reaches
        // onAdRevenue.
        if (!(revenue > 0.0) || currency.isBlank() || platform.isBlank()) {
            SentryLogcatAdapter.w(
                "OpenFMWebInterface",
                "trackAdRevenue skipped: invalid params platform=" + platform + " currency=" + currency + " revenue=" + revenue,
            )
            return
        }
        onAdRevenue(platform, currency, revenue)
    }

    @JavascriptInterface
    public fun trackLogin(success: Boolean) {
        Sentry.addBreadcrumb("JS Bridge: trackLogin(success=" + success + ")")
        Singular.event("sng_login", "sng_attr_success", success)
    }

    @JavascriptInterface
    public fun trackRegistration(method: String) {
        Sentry.addBreadcrumb("JS Bridge: trackRegistration(method=" + method + ")")
        Singular.event(
            "sng_complete_registration",
            "sng_attr_registration_method",
            method,
        )
    }

    @JavascriptInterface
    public fun setPlaybackState(playbackState: String) {
        Sentry.addBreadcrumb("JS Bridge: setPlaybackState($playbackState)")
        Log.i("OpenFMWebInterface", "setPlaybackState playbackState=" + playbackState)
        onPlaybackStateChange(playbackState)
    }

    @JavascriptInterface
    public fun setMetaData(metadataJSON: String) {
        Log.i("OpenFMWebInterface", "setMetaData length=" + metadataJSON.length)
        onMetadataChange(metadataJSON)
    }

    @JavascriptInterface
    public fun openStation(slug: String) {
        Sentry.addBreadcrumb("JS Bridge: openStation($slug)")
        Log.i("OpenFMWebInterface", "openStation slug=" + slug)
        onOpenStation(slug)
    }

    @JavascriptInterface
    public fun reportStationSyncResult(
        slug: String,
        status: String,
        url: String?,
    ) {
        Sentry.addBreadcrumb("JS Bridge: reportStationSyncResult(slug=" + slug + ", status=" + status + ")")
        Log.i(
            "OpenFMWebInterface",
            "reportStationSyncResult slug=" + slug + " status=" + status + " url=" + (url ?: ""),
        )
        // A null url becomes "" because the callback's third parameter is non-null. Callers cannot
        // tell a missing url from an empty one.
        onStationSyncResult(slug, status, url.orEmpty())
    }

    @JavascriptInterface
    public fun requestFavoriteStationsSync() {
        Sentry.addBreadcrumb("JS Bridge: requestFavoriteStationsSync()")
        Log.i("OpenFMWebInterface", "requestFavoriteStationsSync")
        onFavoriteStationsSyncRequest()
    }

    @JavascriptInterface
    public fun playOnAndroidAuto(slug: String?) {
        Sentry.addBreadcrumb("JS Bridge: playOnAndroidAuto(" + (slug ?: "") + ")")
        Log.i("OpenFMWebInterface", "playOnAndroidAuto slug=" + (slug ?: ""))
        // The slug is trimmed and blank results are mapped to null. For example, " rock " reaches
        // the callback as "rock", while null, "" and "   " all arrive as null.
        onPlayOnAndroidAutoRequest(slug?.trim()?.takeIf { it.isNotBlank() })
    }

    @JavascriptInterface
    public fun pauseOnAndroidAuto() {
        Sentry.addBreadcrumb("JS Bridge: pauseOnAndroidAuto()")
        Log.i("OpenFMWebInterface", "pauseOnAndroidAuto")
        onPauseOnAndroidAutoRequest()
    }

    @JavascriptInterface
    public fun setDataSharingConsent(tcString: String) {
        // Consent is parsed first so that the breadcrumb and log carry only the string's length
        // and the boolean result, never the consent string itself.
        val hasConsent = TcfConsentParser.hasTcfConsent(tcString = tcString)
        Sentry.addBreadcrumb(
            "JS Bridge: setDataSharingConsent(tcString.len=${tcString.length} → hasConsent=$hasConsent)",
        )
        Log.i(
            "OpenFMWebInterface",
            "setDataSharingConsent length=" + tcString.length + " hasConsent=" + hasConsent,
        )
        onConsentChanged(hasConsent)
    }
}
