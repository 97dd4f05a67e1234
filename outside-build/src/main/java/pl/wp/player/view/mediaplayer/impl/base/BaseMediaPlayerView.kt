/*
 * Wraps an ExoPlayer behind a lazily built PlayerDelegate and turns its callbacks into RxJava
 * streams of clip events, player-state events and elapsed time. load records the source, passes
 * its parsed URL to the subclass's loadUri and returns a one-shot subject. onPrepared completes
 * that subject with the duration, while a clip-end callback that comes first, or failClipLoad,
 * fails it instead. Once prepared, the view registers itself as the delegate's callback, so the
 * next clip end clears the source, stops the clock and notifies the finish listeners. play emits
 * Start and starts the clock ticks only on its first call after each load.
 */
package pl.wp.player.view.mediaplayer.impl.base

import android.net.Uri
import android.view.Surface
import android.view.ViewGroup

import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.analytics.AnalyticsListener.EventTime

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject

import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

import pl.wp.player.AdException
import pl.wp.player.ExoMediaException
import pl.wp.player.ExoPlayerEvent
import pl.wp.player.ExoPlayerState
import pl.wp.player.WPPlayerException
import pl.wp.player.model.ClipEvent
import pl.wp.player.view.mediaplayer.MediaPlayer
import pl.wp.player.view.mediaplayer.MediaPlayer.MediaFinishedListener
import pl.wp.player.view.mediaplayer.MediaPlayer.PlaybackErrorListener

/**
 * Base class that provides media player functionality.
 *
 * @property player ExoPlayer engine.
 */
abstract class BaseMediaPlayerView(
    mediaPlayerViewLayer: ViewGroup,
    private val player: ExoPlayer
) : MediaPlayer,
    PlayerCallback,
    VideoQualityListener,
    ClipEventSource,
    PlaybackControls,
    AnalyticsListener {

    /**
     * Pending result of the latest load. Each path that resolves it (onPrepared, the load
     * callback, failClipLoad) sets it to null before signalling, so the subject receives at most
     * one terminal event.
     */
    private var clipSubject: PublishSubject<Long>? = null

    private var errorListener: PlaybackErrorListener? = null

    private var currentSource: MediaSource? = null

    /**
     * Reset by load and set by the first play, so Start is emitted once per loaded clip rather
     * than on every resume.
     */
    private var clipStarted = false

    private val events = PublishSubject.create<ClipEvent>()

    /**
     * Backed by a concurrent map, so a listener added twice is kept once and the forEach in
     * onClipEvent tolerates additions made during iteration.
     */
    private val onVideoFinishedListeners: MutableSet<MediaFinishedListener> =
        Collections.newSetFromMap(
            ConcurrentHashMap<MediaFinishedListener, Boolean>()
        )

    /**
     * The clock's events are merged into observeClipEvents, and its tick subscription is replaced
     * on each first play after a load.
     */
    private val clock: Clock = Clock(this)

    private val playerEvents: PublishSubject<ExoPlayerEvent> = PublishSubject.create()

    override fun getPlayer() = player

    override fun onVideoQualityChanged(width: Int, height: Int, ratio: Float) {
        events.onNext(ClipEvent.QualityChange)
    }

    override fun addMediaFinishedListener(onMediaFinishedListener: MediaFinishedListener) {
        onVideoFinishedListeners.add(onMediaFinishedListener)
    }

    /**
     * Because events is a PublishSubject, a subscriber only sees items emitted after it
     * subscribes.
     */
    override fun observeClipEvents(): Observable<ClipEvent> = events.mergeWith(clock.events())

    override fun getBufferPercentage(): Int = playerDelegate.bufferPercentage

    override fun getCurrentTime(): Long = playerDelegate.currentPosition

    override fun getVolume(): Int = playerDelegate.volume

    override fun setErrorListener(errorListener: PlaybackErrorListener?) {
        this.errorListener = errorListener
    }

    /**
     * Reached for this view only after onPrepared has registered it on the delegate. Clearing
     * currentSource here makes a later onError report an ExoMediaException even if the finished
     * clip was an ad.
     */
    override fun onClipEvent() {
        currentSource = null
        events.onNext(ClipEvent.Complete)
        clock.stop()
        onVideoFinishedListeners.forEach {
            it.onMediaFinished()
        }
    }

    override fun load(source: MediaSource): Observable<Long> {
        clipStarted = false
        val subject = PublishSubject.create<Long>()
        clipSubject = subject
        // Fails the pending load if the delegate reports a clip end before preparation. Once
        // clipSubject is null, this callback does nothing.
        playerDelegate.addCallback(object : PlayerCallback {
            override fun onClipEvent() {
                clipSubject?.also { subject ->
                    clipSubject = null
                    subject.onError(WPPlayerException("Unable to initialize clip from $url"))
                }
            }
        })
        // Set before loadUri so that an error raised during loading can already tell ad sources
        // from content.
        currentSource = source
        val uri = Uri.parse(source.url)
        loadUri(uri, source.title, source.tag)
        return subject
    }

    override fun getDuration(): Long = playerDelegate.duration

    override fun observePlayerEvents(): Observable<ExoPlayerEvent> = playerEvents

    /**
     * Called when an exception occurs during media playback.
     *
     * @param e Exception instance.
     */
    override fun onError(e: Exception?): Boolean {
        clock.stop()
        // Ad sources wrap e, or UnknownError when e is null. Content, and the case with no current
        // source, wrap e's cause if present, otherwise e, otherwise a generic Throwable. For
        // example, an IOException caused by a SocketException is reported as
        // ExoMediaException(SocketException).
        errorListener?.also { listener ->
            listener.onPlaybackError(
                currentSource?.let { source ->
                    if (source.isAd) {
                        AdException(e ?: UnknownError())
                    } else {
                        ExoMediaException(e?.cause ?: e ?: Throwable("Exo media error"))
                    }
                } ?: ExoMediaException(e?.cause ?: e ?: Throwable("Exo media error"))
            )
        }
        // Returns true whether or not an error listener is set.
        return true
    }

    override fun onPlayerStateChanged(eventTime: EventTime, playWhenReady: Boolean, playbackState: Int) {
        // Any code not matched below, including Player.STATE_IDLE, maps to STATE_IDLE.
        val state = when (playbackState) {
            Player.STATE_BUFFERING -> ExoPlayerState.STATE_BUFFERING
            Player.STATE_READY -> ExoPlayerState.STATE_READY
            Player.STATE_ENDED -> ExoPlayerState.STATE_ENDED
            5 -> ExoPlayerState.STATE_RENDERED_FIRST_FRAME
            else -> ExoPlayerState.STATE_IDLE
        }
        // The duration field carries the current playback position, not the clip length.
        playerEvents.onNext(
            ExoPlayerEvent(
                playerState = state,
                duration = eventTime.currentPlaybackPositionMs
            )
        )
    }

    /**
     * Builds a [PlayerDelegate] instance.
     *
     * @param layer [ViewGroup] layer.
     * @param player ExoPlayer engine.
     * @return [PlayerDelegate] instance.
     */
    abstract fun createDelegate(layer: ViewGroup, player: Player): PlayerDelegate

    /** [PlayerDelegate] instance, created and registered with this view on first access. */
    val playerDelegate: PlayerDelegate by lazy {
        // Building the delegate on first access registers this view for analytics, video quality,
        // error and controls events. Any member that reads playerDelegate triggers this.
        createDelegate(mediaPlayerViewLayer, player)
            .also { delegate ->
                delegate.addAnalyticsListener(this)
                delegate.addVideoQualityListener(this)
                delegate.addErrorListener(this)
                delegate.addControlsListener(this)
            }
    }

    override fun onPrepared() {
        val duration = playerDelegate.duration
        // The clock gets the duration before the load subscriber is notified.
        clock.duration = duration
        clipSubject?.also { subject ->
            clipSubject = null
            // This view becomes the clip-end callback only after a successful prepare, so Complete
            // and the finish listeners fire for prepared clips only.
            playerDelegate.addCallback(this)
            subject.onNext(duration)
            subject.onComplete()
        }
    }

    /** Starts loading [contentUri] into the player. */
    abstract fun loadUri(contentUri: Uri, title: String?, tag: Any?)

    override fun onRenderedFirstFrame(eventTime: EventTime, surface: Surface?) {
        playerEvents.onNext(
            ExoPlayerEvent(
                playerState = ExoPlayerState.STATE_RENDERED_FIRST_FRAME,
                duration = eventTime.currentPlaybackPositionMs
            )
        )
    }

    override fun pause() {
        playerDelegate.pause()
    }

    override fun play() {
        playerDelegate.play()
        if (!clipStarted) {
            events.onNext(ClipEvent.Start)
            // Stopping first keeps a previous tick subscription from running alongside the new
            // one.
            clock.stop()
            clock.subscription = clock.ticks
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    ClockTickConsumer(clock)
                )
            clipStarted = true
        }
    }

    /**
     * Lets subclasses fail the pending load. It has no effect if the load was already resolved.
     */
    fun failClipLoad(e: Exception) {
        clipSubject?.also { subject ->
            clipSubject = null
            subject.onError(e)
        }
    }

    override fun seekTo(position: Long) {
        playerDelegate.seekTo(position)
    }

    override fun stop() {
        playerDelegate.stop()
    }

    private val currentTimeObservable: Observable<Long> by lazy {
        // Time updates start only after the first player event. From then on, a tick fires
        // immediately and every TIME_UPDATE_INTERVAL ms, and the elapsed time is read on the main
        // thread through ElapsedTimeMapper. The lazy value is shared by every caller of
        // observeCurrentTime.
        playerEvents
            .take(1)
            .flatMap {
                Observable.interval(0L, TIME_UPDATE_INTERVAL, TimeUnit.MILLISECONDS, q.a.j0.a.b)
                    .observeOn(AndroidSchedulers.mainThread())
                    .map(ElapsedTimeMapper(this@BaseMediaPlayerView))
                    .observeOn(q.a.j0.a.b)
            }
            .F()
    }

    override fun observeCurrentTime(): Observable<Long> = currentTimeObservable

    companion object {
        /**
         * Interval between elapsed-time updates, in milliseconds.
         */
        private const val TIME_UPDATE_INTERVAL = 200L
    }
}
