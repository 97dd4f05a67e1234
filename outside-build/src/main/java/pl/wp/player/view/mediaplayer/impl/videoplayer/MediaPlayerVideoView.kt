/*
 * Plays video streams in a layout layer, with optional Widevine DRM, and publishes ad-event timing
 * taken from stream metadata. Quality, bandwidth and URL reporting follow the same path as the
 * single-clip view: player callbacks store the video height and bandwidth estimate, and the
 * StreamInfo methods read them. On each metadata callback, onMetadata finds a wall-clock instant
 * and a position inside the current event message through DaiEventTracker, and emits both on
 * daiEvents. It logs a PlaybackEvent only when the computed start time differs from lastStartTime,
 * the only state kept between callbacks. setSource and clearPlaylist act through the styled view's
 * player, so they do nothing when that view has no player.
 */
package pl.wp.player.view.mediaplayer.impl.videoplayer

import android.net.Uri
import android.view.ViewGroup

import app.media.player.view.playback.PlaylistControl
import app.media.player.view.playback.VideoPlayer
import app.media.player.view.playback.impl.base.BaseVideoPlayerView
import app.media.player.view.playback.impl.base.DefaultVideoDelegate
import app.media.player.view.playback.impl.base.PlayerDelegate
import app.media.player.view.playback.impl.base.QualityListener
import app.media.player.view.playback.impl.base.SourceLoader
import app.media.player.view.playback.impl.base.StreamInfo
import app.media.player.view.playback.impl.video.VideoViewFacade
import app.media.player.view.playback.quality.VideoQualityProvider

import app.media.player.dai.DaiEventTracker
import app.media.player.analytics.AnalyticsLogger
import app.media.player.analytics.tracking.events.stream.PlaybackEvent

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.metadata.Metadata
import com.google.android.exoplayer2.source.dash.manifest.DashManifest

import io.reactivex.subjects.PublishSubject

import org.joda.time.DateTime

import pl.wp.player.dai.DaiEvent
import pl.wp.player.dai.DaiEventTime
import pl.wp.player.model.ClipEvent

class MediaPlayerVideoView(
    mediaPlayerViewLayer: ViewGroup,
    player: ExoPlayer,
    private val videoQualityProvider: VideoQualityProvider = VideoQualityProvider(player)
) : BaseVideoPlayerView(mediaPlayerViewLayer, player, DefaultVideoDelegate()), PlaylistControl, VideoPlayer,
    SourceLoader, QualityListener, StreamInfo {

    /**
     * Last reported video height; 0 at start and null after reset or an error.
     */
    private var quality: Int? = 0

    private var bandwidthEstimate: Int = 0

    private val videoView by lazy { (playerDelegate as VideoViewFacade).styledPlayerView }

    /**
     * One DaiEventTime is emitted per metadata callback; a PublishSubject gives subscribers only
     * the items emitted after they subscribe.
     */
    val daiEvents: PublishSubject<DaiEvent> = PublishSubject.create()

    private var daiEventTracker: DaiEventTracker = DaiEventTracker()

    /**
     * Start time of the last logged PlaybackEvent. Because it starts at 0, a computed start of 0
     * (no start time) is never logged until a non-zero value has been logged.
     */
    private var lastStartTime: Long = 0

    init {
        mediaPlayerViewLayer.addView(videoView)
    }

    override fun defaultQuality() = videoQualityProvider.defaultQuality()

    override fun getMappedQuality() = videoQualityProvider.mapQuality(quality)

    override fun reset() {
        super.reset()

        quality = null
    }

    override fun currentBandwidth(): Int = bandwidthEstimate

    override fun currentQuality(): Int? = quality

    override fun getUrl(): String? = player.currentMediaItem?.playbackProperties?.uri?.toString()

    // The video height is used as the current quality
    override fun onQualityChanged(width: Int, height: Int, pixelWidthHeightRatio: Float) {
        this.quality = height
        clipEvents.onNext(ClipEvent.QualityChange)
    }

    override fun onError(error: Exception): Boolean {
        quality = null
        super.onError(error)
        return true
    }

    override fun onBandwidthEstimate(
        eventTime: AnalyticsListener.EventTime,
        totalLoadTimeMs: Int,
        totalBytesLoaded: Long,
        bitrateEstimate: Long
    ) {
        bandwidthEstimate = bitrateEstimate.toInt()
    }

    override fun createPlayerDelegate(mediaPlayerViewLayer: ViewGroup, player: Player): PlayerDelegate {
        return PlayerDelegate.Builder(player).apply {
            setLayer(mediaPlayerViewLayer)
        }.build()
    }

    override fun onMetadata(eventTime: AnalyticsListener.EventTime, metadata: Metadata) {
        // Wall-clock time comes from the DASH manifest's UTCTiming value when its scheme is direct,
        // so the value is the time itself; the device clock is used when the manifest is not DASH,
        // has no direct timing (e.g. an HTTP scheme, whose value is a server address), or the value
        // is empty.
        val instant = ((player.currentManifest as? DashManifest)?.utcTiming
            ?.takeIf { it.schemeIdUri.startsWith("urn:mpeg:dash:utc:direct:") }
            ?.value?.takeIf { it.isNotEmpty() }?.let { DateTime.parse(it) }
            ?: DateTime.now()).millis
        // Stays 0 when the metadata has no event message or the tracker gives no start time.
        var eventPositionMs = 0L
        val eventMessage = daiEventTracker.getEventMessage(metadata)
        if (eventMessage != null) {
            val eventStartTimeUs = daiEventTracker.getStartTimeUs(player)
            if (eventStartTimeUs != null) {
                // The renderer position is read from the player's internal fields by reflection
                val eventStartTimeMs = C.usToMs(
                    readField(readField(readField(player, "player"), "internalPlayer"), "rendererPositionUs") as Long - eventStartTimeUs
                )
                // Event duration minus time elapsed since the event start, plus the player
                // position. Example: a 30000 ms duration, 10000 ms elapsed and a position of 5000
                // ms give 25000.
                eventPositionMs = eventMessage.durationMs - eventStartTimeMs + player.currentPosition
            }
        }

        val startTimeUs = daiEventTracker.getStartTimeUs(player)
        val instantStartTime = if (startTimeUs != null) {
            // Without a DASH manifest the offset is 0, so the value is the start time alone.
            // Example: a start of 2000000 µs and an availability start of 1000 ms give 3000.
            val startTime = (player.currentManifest as? DashManifest)?.availabilityStartTimeMs ?: 0L
            C.usToMs(startTimeUs) + startTime
        } else {
            0L
        }
        if (instantStartTime != lastStartTime) {
            // A missing URL is logged as "unknown", and a missing event message as a duration of
            // -1.
            AnalyticsLogger.logEvent(
                PlaybackEvent(
                    getUrl() ?: "unknown",
                    instantStartTime,
                    daiEventTracker.getEventMessage(metadata)?.durationMs ?: -1L
                )
            )
            lastStartTime = instantStartTime
        }
        // Emitted on every callback, even when the logging above is skipped.
        daiEvents.onNext(DaiEventTime(instant, eventPositionMs))
    }

    override fun setSource(uri: Uri, drmLicenseUrl: String?, tag: Any?) {
        videoView.post {
            try {
                val mediaItem = MediaItem.fromUri(uri).buildUpon().apply {
                    // DRM is configured only when a license URL is given, and its scheme is always
                    // Widevine.
                    if (drmLicenseUrl != null) {
                        setDrmLicenseUri(drmLicenseUrl)
                        setDrmUuid(C.WIDEVINE_UUID)
                    }
                }.build()
                // Unlike the single-clip view, this goes through videoView.player and starts
                // playback straight away. A view with no player skips all three calls without an
                // error.
                videoView.player?.setMediaItem(mediaItem)
                videoView.player?.prepare()
                videoView.player?.play()
            } catch (e: Exception) {
                failClipLoad(e)
            }
        }
    }

    override fun clearPlaylist() {
        // Does nothing if the view has no player attached.
        videoView.player?.clearMediaItems()
    }

}
