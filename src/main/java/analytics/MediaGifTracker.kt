/*
 * Builds and sends media.gif analytics pixels for playback events of an AndroidAutoPlaybackSource.
 * Each sendEvent call assembles a URL under TrackingUtils.pixelBaseUrl with a fresh request-id
 * path segment, fixed parameters, per-event timing values and an encoded par block. It then hands
 * the URL to PixelRequestSender and logs the returned status. The instance's random sessionId ties
 * all of its events together.
 */
package analytics

import config.HostConfig
import android.net.Uri
import android.util.Log
import kotlin.math.max

class MediaGifTracker(
    private val hostConfig: HostConfig,
    private val requestSender: PixelRequestSender,
) {
    /**
     * Each event's code is sent as the dt parameter.
     */
    enum class Event(val code: String) {
        START("s"),
        HEARTBEAT("m"),
        PAUSE("b"),
        EXIT("x"),
    }

    /**
     * Created once per tracker instance from 12 lowercase letters and digits, and sent as vid on
     * every event from this instance.
     */
    private val sessionId = TrackingUtils.randomString(12, "0123456789abcdefghijklmnopqrstuvwxyz")

    suspend fun sendEvent(
        event: Event,
        source: AndroidAutoPlaybackSource,
        materialTimeMs: Long,
        intervalMs: Long,
        contentId: String,
    ) {
        // Negative positions are clamped to zero before being sent and logged.
        val safeMaterialTimeMs = max(materialTimeMs, 0L)
        // Pairs whose value is null or blank are dropped, and the joined string is encoded again
        // as the par parameter value.
        val customData = TrackingUtils.buildQuery(
            "appVersion" to hostConfig.appVersion,
            "appDeviceType" to hostConfig.appDeviceType,
            "slug" to source.slug,
        )
        // Both times go out as whole seconds by integer division. For example, materialTimeMs 2500
        // gives mtm=2, and intervalMs -1500 gives -1, which max raises to 0. mtt=-1 is appended
        // only when streamType is "live".
        val url = Uri.parse(TrackingUtils.pixelBaseUrl).buildUpon()
            .appendPath(TrackingUtils.generateRequestId())
            .appendPath("media.gif")
            .appendQueryParameter("SN", hostConfig.service)
            .appendQueryParameter("vid", sessionId)
            .appendQueryParameter("v", "4")
            .appendQueryParameter("mn", source.title)
            .appendQueryParameter("mu", source.playbackUrl)
            .appendQueryParameter("mp", "material")
            .appendQueryParameter("maf", "content")
            .appendQueryParameter("dt", event.code)
            .appendQueryParameter("mco", contentId)
            .appendQueryParameter("mc", max(intervalMs / 1000, 0L).toString())
            .appendQueryParameter("mtm", (safeMaterialTimeMs / 1000).toString())
            .also { builder ->
                if (source.streamType == "live") builder.appendQueryParameter("mtt", "-1")
            }
            .appendQueryParameter("mid", "${source.id}ofm")
            .appendQueryParameter("mst", "audio")
            .appendQueryParameter("par", customData)
            .build()
            .toString()

        // A non-2xx code comes back as a plain return value. A connection failure throws, and that
        // exception leaves sendEvent before anything is logged.
        val code = requestSender.sendPixel(url, "MediaGifTracker")
        Log.i(
            "MediaGifTracker",
            "media.gif sent code=$code event=${event.code} slug=${source.slug} service=${hostConfig.service} mco=$contentId materialTimeMs=$safeMaterialTimeMs intervalMs=$intervalMs",
        )
        StatsLog.log(
            "media.gif sent code=$code event=${event.code} slug=${source.slug} " +
                "service=${hostConfig.service} mco=$contentId materialTimeMs=$safeMaterialTimeMs intervalMs=$intervalMs",
        )
    }

    companion object {
        /**
         * Draws 20 characters from uppercase letters and digits, independently of sessionId.
         */
        fun newContentId() = TrackingUtils.randomString(
            20,
            "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ",
        )
    }
}
