/*
 * Hosts an ExoMedia VideoView inside the given layer and exposes its ExoPlayer, URL, track index,
 * bitrate and video height to the base player view. Construction adds the view and registers this
 * object for ID3 metadata and bandwidth samples, and those callbacks then keep bitrate and
 * videoHeight current. Sources are set on the view's message queue, and failures go to the pending
 * prepareSubject. Each metadata callback turns a DASH event message into a DaiMetadataEvent on
 * eventSubject and logs the period start time when it changes.
 */
package pl.wp.player.view.mediaplayer.impl.videoplayer

import android.net.Uri
import android.os.Handler
import android.view.ViewGroup

import com.devbrackets.android.exomedia.core.listener.MetadataListener
import com.devbrackets.android.exomedia.ui.widget.VideoView
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback
import com.google.android.exoplayer2.metadata.Metadata
import com.google.android.exoplayer2.source.dash.manifest.DashManifest
import com.google.android.exoplayer2.upstream.HttpDataSource

import io.reactivex.subjects.PublishSubject

import n.f.a.a.j.d_2

import org.joda.time.DateTime

import pl.wp.player.dai.DaiEvent
import pl.wp.player.dai.DaiMetadataEvent
import pl.wp.player.dai.DaiMetadataHelper
import pl.wp.player.logger.PlayerLog
import pl.wp.player.logger.event.playback.dai.DaiEmsgLogEvent
import pl.wp.player.model.ClipEvent
import pl.wp.player.network.HttpDataSourceFactoryProvider
import pl.wp.player.view.mediaplayer.AudioPlayerView
import pl.wp.player.view.mediaplayer.VideoPlayerView
import pl.wp.player.view.mediaplayer.helper.PlayerInspector
import pl.wp.player.view.mediaplayer.helper.SourceHolder
import pl.wp.player.view.mediaplayer.helper.TrackHelper
import pl.wp.player.view.mediaplayer.impl.base.AudioPlayerFacade
import pl.wp.player.view.mediaplayer.impl.base.BaseMediaPlayerView
import pl.wp.player.view.mediaplayer.impl.base.MediaPlayerState

class MediaPlayerVideoViewImpl(mediaPlayerViewLayer : ViewGroup) :
    BaseMediaPlayerView(mediaPlayerViewLayer, MediaPlayerState()), AudioPlayerView, VideoPlayerView, d_2, n.f.a.a.j.b,
    n.f.a.a.j.c, MetadataListener {

  /**
   * Receives one DaiMetadataEvent per onMetadata call, including calls that carry no event
   * message.
   */
  val eventSubject = PublishSubject.create<DaiEvent>()
  var manifestHelper = DaiMetadataHelper()
  /**
   * Last period start time logged by onMetadata; because it starts at 0, a computed time of 0 is
   * never logged.
   */
  private var lastPositionMs = 0L

  private val videoViewLazy: Lazy<VideoView> = lazy {
    (facade() as VideoViewFacade).videoView
  }

  private var sourceHolder = SourceHolder()
  private var playerInspector = PlayerInspector(sourceHolder)
  /**
   * Built during construction from player, which goes through videoView and playerInspector, so it
   * has to stay declared after sourceHolder and playerInspector.
   */
  private var trackHelper = TrackHelper(player)
  /**
   * Lazy, so userAgent, declared below, is already set when the first DRM source needs the
   * factory.
   */
  private val httpDataSourceLazy = lazy {
    HttpDataSourceFactoryProvider().create(userAgent, null) as HttpDataSource.Factory
  }

  private val userAgent = String.format(
      "ExoMedia %s (%d) / Android %s / %s",
      "4.3.0", 43000,
      android.os.Build.VERSION.RELEASE, android.os.Build.MODEL)

  private var videoHeight : Int? = null
  private var bitrate = 0

  val videoView: VideoView
    get() { return videoViewLazy.value }

  override val player: ExoPlayer
    get() { return playerInspector.getExoPlayer(videoView) }

  override val url: String
    get() {
      val uri: Uri? = videoView.videoUri
      return uri.toString()
    }

  override val trackIndex: Int?
    get() { return trackHelper.getTrackIndex(videoHeight) }

  override fun getBitrate(): Int {
    return bitrate
  }

  override fun getTrackCount(): Int? {
    return trackHelper.getTracks().toList().size
  }

  override fun resetState() {
    super.resetState()
    // Clearing videoHeight also resets trackIndex, which is looked up from it.
    videoHeight = null
  }

  override fun getVideoHeight(): Int? {
    return videoHeight
  }

  override fun onDetach() {
    super.onDetach()
    videoHeight = null
  }

  override fun onBandwidthSample(elapsedMs: Int, bytes: Long, bitrate: Long) {
    this.bitrate = bitrate.toInt()
  }

  override fun createLayout(group: ViewGroup) : AudioPlayerFacade {
    val audioLayout = AudioPlayerFacade.Builder(group)
    audioLayout.useVideoView()
    return audioLayout.build()
  }

  override fun setVideoSource(uri: Uri?, drmUrl: String?, extra: Any?) {
    // Runs later on the view's thread; any exception goes to the waiting prepareSubject, which is
    // cleared first so it receives at most one error.
    videoView.post{
      try {
        if (drmUrl != null) {
          videoView.setDrmCallback(HttpMediaDrmCallback(drmUrl, httpDataSourceLazy.value))
        }
        videoView.setVideoURI(uri)
      } catch (e: Exception) {
        prepareSubject?.let {
          prepareSubject = null
          it.onError(e)
        }
      }
    }
  }

  override fun clearVideo() {
    videoView.setVideoURI(null)
  }

  override fun onError(e: Exception): Boolean {
    videoHeight = null
    super.onError(e)
    return true
  }

  override fun releaseView() {
    (videoView.parent as? ViewGroup)?.removeView(videoView)
    facade().release()
  }

  override fun onVideoSizeChanged(width: Int, height: Int, pixelWidthHeightRatio: Float) {
    videoHeight = height
    // A height change counts as a quality change because trackIndex is derived from the height.
    clipEvents.onNext(ClipEvent.QualityChange)
  }

  init {
    videoView.let {
      mediaPlayerViewLayer.addView(it)
      it.setMeasureBasedOnAspectRatioEnabled(true)
      it.setId3MetadataListener(this)
    }

    // Handler() binds to the calling thread's Looper, so construction has to happen on a thread
    // that has one.
    sourceHolder.getExoMediaPlayer(videoView).bandwidthMeter.addEventListener(
        Handler(),
        this
    )

  }

  override fun onMetadata(metadata : Metadata) {
    val exoPlayer = player
    // The UTCTiming value from the DASH manifest is parsed as a date; without it the device clock
    // is used.
    val serverTimeMs = (exoPlayer.currentManifest as? DashManifest)
        ?.utcTiming?.value?.let { DateTime.parse(it).millis } ?: DateTime.now().millis

    val message = manifestHelper.getEventMessage(metadata)
    var offset : Long = 0
    message?.let {

      val periodStartUs = manifestHelper.getPeriodStartUs(exoPlayer)

      // Offset = currentPosition + (event duration - renderer position within the period); e.g.
      // position 10000 ms, duration 30000 ms and renderer 4000 ms into the period give 36000 ms.
      // Without a message or a period start it stays 0.
      offset = periodStartUs?.let { startUs ->
        // The renderer position is not exposed by ExoPlayer, so it is read from the internal player.
        val internalPlayerField = exoPlayer.javaClass.getDeclaredField("internalPlayer").apply { isAccessible = true }
        val rendererPositionField = internalPlayerField.get(exoPlayer).javaClass
            .getDeclaredField("rendererPositionUs").apply { isAccessible = true }
        C.usToMs(rendererPositionField.get(internalPlayerField.get(exoPlayer)) as Long - startUs)
      } ?.let { exoPlayer.currentPosition + (message.durationMs - it) } ?: 0L
    }
    var time : Long = 0
    manifestHelper.getPeriodStartUs(exoPlayer)?.let{
      // Period start in wall-clock ms: e.g. a period start of 60000000 us with
      // availabilityStartTimeMs 5000 gives 65000.
      time = C.usToMs(it)
      time += (exoPlayer.currentManifest as? DashManifest)?.availabilityStartTimeMs ?: 0L
    }

    // Consecutive calls with the same period start time are logged only once.
    if(time != lastPositionMs) {
      val logEvent = DaiEmsgLogEvent(url, time, manifestHelper.getEventMessage(metadata)?.durationMs ?: -1L)
      val delegate = PlayerLog.delegate
      if (delegate != null) {
        delegate.log(logEvent)
      } else {
        println(logEvent.toString())
      }
      lastPositionMs = time
    }
    // Emitted on every call, even when there is no event message.
    eventSubject.onNext(DaiMetadataEvent(serverTimeMs, offset))
  }
}
