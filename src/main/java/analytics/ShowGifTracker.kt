/*
 * Sends one show.gif pixel marking that Android Auto playback of a source started. Station, app
 * and device details, plus the advertising ID, are packed into the encoded par parameter. Any null
 * or blank value, such as a missing advertising ID, is left out. The URL path is base, random
 * request id, show.gif, with srv taken from HostConfig.
 */
package analytics

import config.HostConfig
import android.net.Uri
import android.os.Build
import android.util.Log

class ShowGifTracker(
    private val hostConfig: HostConfig,
    private val identityProvider: IdentityProvider,
    private val requestSender: PixelRequestSender,
) {
    suspend fun sendShowGif(source: AndroidAutoPlaybackSource) {
        val advertisingId = identityProvider.getAdvertisingId()
        val customData = TrackingUtils.buildQuery(
            "src" to "android_auto_playback_started",
            "stationId" to source.id,
            "slug" to source.slug,
            "title" to source.title,
            "streamType" to source.streamType,
            "contentType" to source.contentType,
            "appVersion" to hostConfig.appVersion,
            "appDeviceType" to hostConfig.appDeviceType,
            "APP_AD_ADVERTID" to advertisingId,
            "appVendor" to Build.MANUFACTURER,
            "appModel" to Build.MODEL,
            "osVersion" to Build.VERSION.RELEASE,
            "player" to "android_auto",
        )
        val url = Uri.parse(TrackingUtils.pixelBaseUrl).buildUpon()
            .appendPath(TrackingUtils.generateRequestId())
            .appendPath("show.gif")
            .appendQueryParameter("srv", hostConfig.srv)
            .appendQueryParameter("action", "default")
            .appendQueryParameter("par", customData)
            .build()
            .toString()

        // A transport failure propagates from here. Any HTTP status, including an error status, is
        // only logged.
        val code = requestSender.sendPixel(url, "ShowGifTracker")
        Log.i(
            "ShowGifTracker",
            "show.gif sent code=$code slug=${source.slug} stationId=${source.id} srv=${hostConfig.srv}",
        )
        StatsLog.log(
            "show.gif sent code=$code slug=${source.slug} stationId=${source.id} srv=${hostConfig.srv}",
        )
    }
}
