/*
 * Shows an ExoPlayer in a given layout layer and loads single clips into it. The styled player
 * view comes from the delegate that createPlayerDelegate builds, and it is attached to the layer
 * on construction. setSource queues the load on that view's message queue, so load failures reach
 * failClipLoad rather than the caller. Player callbacks store the video height and the bandwidth
 * estimate, and the StreamInfo and quality methods read those values back. reset and onError clear
 * the quality to null, so readers must handle null.
 */
package pl.wp.player.view.mediaplayer.impl.videoplayer

import android.net.Uri
import android.view.ViewGroup

import app.media.player.view.playback.VideoPlayer
import app.media.player.view.playback.impl.base.PlayerDelegate
import app.media.player.view.playback.impl.base.QualityListener
import app.media.player.view.playback.impl.base.SourceLoader
import app.media.player.view.playback.impl.base.StreamInfo
import app.media.player.view.playback.impl.video.VideoViewFacade
import app.media.player.view.playback.quality.VideoQualityProvider

import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.analytics.AnalyticsListener

import pl.wp.player.model.ClipEvent
import pl.wp.player.view.mediaplayer.impl.base.BaseMediaPlayerView

class MediaPlayerPrerollView(
    private val mediaPlayerViewLayer: ViewGroup,
    player: ExoPlayer,
    private val videoQualityProvider: VideoQualityProvider = VideoQualityProvider(player)
) : BaseMediaPlayerView(mediaPlayerViewLayer, player), VideoPlayer, SourceLoader, QualityListener, StreamInfo {

    /**
     * Starts at 0, holds the last reported video height, and becomes null after reset or an error
     * until the next quality change.
     */
    private var quality: Int? = 0

    /**
     * Stays 0 until the player reports its first bandwidth estimate.
     */
    private var bandwidthEstimate: Int = 0

    /**
     * The cast throws ClassCastException if playerDelegate is not a VideoViewFacade; the first
     * access is the addView call in init.
     */
    private val videoView by lazy { (playerDelegate as VideoViewFacade).styledPlayerView }

    init {
        mediaPlayerViewLayer.addView(videoView)
    }

    override fun defaultQuality() = videoQualityProvider.defaultQuality()

    /**
     * May pass null, after reset or an error, or the initial 0.
     */
    override fun getMappedQuality() = videoQualityProvider.mapQuality(quality)

    override fun reset() {
        super.reset()
        quality = null
    }

    override fun currentBandwidth(): Int = bandwidthEstimate

    override fun currentQuality(): Int? = quality

    /**
     * Null when there is no current media item or it has no playback properties.
     */
    override fun getUrl(): String? = player.currentMediaItem?.playbackProperties?.uri?.toString()

    // The video height is used as the current quality
    override fun onQualityChanged(width: Int, height: Int, pixelWidthHeightRatio: Float) {
        this.quality = height
        // The height is stored before the event is emitted, so subscribers that call
        // currentQuality see the new value.
        clipEvents.onNext(ClipEvent.QualityChange)
    }

    override fun onError(error: Exception): Boolean {
        quality = null
        super.onError(error)
        // The base result is not used; this override always reports the error as handled.
        return true
    }

    override fun onIsPlayingChanged(eventTime: AnalyticsListener.EventTime, isPlaying: Boolean) {
        // The screen may sleep while paused or buffering, because keepScreenOn follows isPlaying
        // only.
        mediaPlayerViewLayer.keepScreenOn = isPlaying
    }

    override fun onBandwidthEstimate(
        eventTime: AnalyticsListener.EventTime,
        totalLoadTimeMs: Int,
        totalBytesLoaded: Long,
        bitrateEstimate: Long
    ) {
        // toInt keeps the low 32 bits, so an estimate above Int.MAX_VALUE wraps.
        bandwidthEstimate = bitrateEstimate.toInt()
    }

    override fun createPlayerDelegate(mediaPlayerViewLayer: ViewGroup, player: Player): PlayerDelegate {
        return PlayerDelegate.Builder(player).apply {
            setLayer(mediaPlayerViewLayer)
        }.build()
    }

    override fun clearPlaylist() {
        player.clearMediaItems()
    }

    override fun setSource(uri: Uri, drmLicenseUrl: String?, tag: Any?) {
        // Loading runs later on the view's queue, so setSource returns before the item is set or
        // prepared. The player is prepared but not told to play.
        videoView.post {
            try {
                player.setMediaItem(MediaItem.fromUri(uri))
                player.prepare()
            } catch (e: Exception) {
                failClipLoad(e)
            }
        }
    }

}
