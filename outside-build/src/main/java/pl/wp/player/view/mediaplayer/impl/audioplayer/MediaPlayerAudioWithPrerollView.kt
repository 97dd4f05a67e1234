/*
 * Plays clips on an ExoPlayer and shows them in a StyledPlayerView placed in the media player
 * layer. createDelegate builds a PlayerDelegate over that layer, and the lazy videoView casts it
 * to VideoViewFacade to reach the player view, which init adds to the layer. loadUri sets and
 * prepares one media item, while player callbacks keep the last bitrate estimate, the video height
 * used as quality, and the layer's keep-screen-on flag in step with playback.
 */
package pl.wp.player.view.mediaplayer.impl.audioplayer

import android.net.Uri
import android.view.ViewGroup
import sdk.player.core.view.mediaplayer.MediaPlayerView
import sdk.player.core.view.mediaplayer.impl.delegate.BitrateListener
import sdk.player.core.view.mediaplayer.impl.delegate.ClipLoader
import sdk.player.core.view.mediaplayer.impl.delegate.PlayerDelegate
import sdk.player.core.view.mediaplayer.impl.delegate.QualityListener
import sdk.player.core.view.mediaplayer.impl.video.VideoViewFacade
import sdk.player.core.view.mediaplayer.quality.VideoQualityProvider
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.ui.StyledPlayerView
import pl.wp.player.view.mediaplayer.impl.base.BaseMediaPlayerView

/**
 * Media player view playing clips through a [StyledPlayerView] added to the media player layer.
 */
internal class MediaPlayerAudioWithPrerollView(
    private val mediaPlayerViewLayer: ViewGroup,
    player: ExoPlayer,
    private val videoQualityProvider: VideoQualityProvider = VideoQualityProvider(player)
) : BaseMediaPlayerView(mediaPlayerViewLayer, player), MediaPlayerView, ClipLoader,
    QualityListener, BitrateListener {

    /**
     * Null when no media item is current or it has no playback properties.
     */
    override val url: String?
        get() = player.currentMediaItem?.playbackProperties?.uri?.toString()

    /**
     * Video height reported for the current clip, cleared on reset and on error.
     */
    private var selectedQuality: Int? = 0

    private var bitrate: Int = 0

    override fun createDelegate(mediaPlayerViewLayer: ViewGroup, player: Player): PlayerDelegate {

        return PlayerDelegate.Builder(player).apply {
            addLayer(mediaPlayerViewLayer)
        }.build()
    }

    override fun loadUri(uri: Uri, title: String?, tag: Any?) {
        try {
            val mediaItem = MediaItem.fromUri(uri)
            player.setMediaItem(mediaItem)
            player.prepare()
        } catch (exception: Exception) {
            // Any exception from building or preparing the item goes to failClipLoad instead of
            // propagating.
            failClipLoad(exception)
        }
    }

    override fun onBandwidthEstimate(
        eventTime: AnalyticsListener.EventTime,
        totalLoadTimeMs: Int,
        totalBytesLoaded: Long,
        bitrateEstimate: Long
    ) {

        // toInt keeps the low 32 bits, so estimates above Int.MAX_VALUE wrap.
        bitrate = bitrateEstimate.toInt()
    }

    override fun onError(exception: Exception?): Boolean {
        // Clears the quality before the base handling and always returns true.
        selectedQuality = null
        super.onError(exception)
        return true
    }

    override fun onIsPlayingChanged(eventTime: AnalyticsListener.EventTime, isPlaying: Boolean) {
        mediaPlayerViewLayer.keepScreenOn = isPlaying
    }

    override fun reset() {
        super.reset()
        selectedQuality = null
    }

    override fun currentQuality(): Int? = selectedQuality

    override fun currentBitrate(): Int = bitrate

    override val selectedVideoQuality: Int?
        get() = videoQualityProvider.mapQuality(selectedQuality)

    override fun defaultVideoQuality() = videoQualityProvider.defaultQuality()

    override fun onVideoSizeChanged(width: Int, height: Int, pixelWidthHeightRatio: Float) {
        // The video height is the quality value, e.g. a 1280 by 720 stream stores 720.
        selectedQuality = height
        onVideoQualityChanged(width, height, pixelWidthHeightRatio)
    }

    override fun clearPlaylist() {
        player.clearMediaItems()
    }

    /**
     * Throws ClassCastException on first access, here from init, unless the delegate is a
     * VideoViewFacade.
     */
    private val videoView: StyledPlayerView by lazy {
        (playerDelegate as VideoViewFacade).playerView
    }

    init {
        mediaPlayerViewLayer.addView(videoView)
    }
}
