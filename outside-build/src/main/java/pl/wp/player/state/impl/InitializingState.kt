/*
 * Drives the player while a clip loads: it subscribes to the clip resources and, once clip info is
 * retrieved, loads the video source and hands control to a playing or paused state. Calls such as
 * play, pause, seekTo and switchQuality made during loading only record intent in the playing flag
 * and seekPosition. Those values are applied when the source emits its duration. Most transition
 * methods return the state the caller should continue with, which stays this object unless loading
 * ends, fails with nothing left to play, or the player is stopped or released. All shared data
 * lives in StateDataManager, which is passed on to every following state.
 */
package pl.wp.player.state.impl

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import lib.video.player.analytics.AnalyticsHolder
import lib.video.player.analytics.event.PlayerErrorEvent
import lib.video.player.analytics.event.layout.LayoutInitFailureEvent
import lib.video.player.analytics.event.layout.LayoutInitSuccessEvent
import lib.video.player.analytics.event.video.VideoInitFailureEvent
import lib.video.player.analytics.event.video.VideoInitSuccessEvent
import lib.video.player.cast.CastManager
import lib.video.player.ima.Ima3Player
import lib.video.player.listener.FullScreenSwitchTrigger
import lib.video.player.state.ClipUrlsMapper
import lib.video.player.state.PlayerState
import lib.video.player.state.StateDataConsumer
import lib.video.player.state.VideoSourceCallback
import lib.video.player.state.impl.ClipResourcesConsumer
import lib.video.player.state.impl.ClipResourcesErrorConsumer
import lib.video.player.state.impl.NotInitializedState
import lib.video.player.state.impl.PausedState
import lib.video.player.state.impl.PlayingState
import lib.video.player.view.controls.ControlPanelPresenter
import lib.video.player.view.controls.PlayerViewData
import lib.video.player.view.media.MediaPlayerView
import pl.wp.player.PlayerEventType
import pl.wp.player.WPPlayerException
import pl.wp.player.fullscreen.FullScreenState
import pl.wp.player.model.ClipResources
import pl.wp.player.model.ads.Ima3Ad
import pl.wp.player.state.StateDataManager
import kotlin.math.ceil

class InitializingState(private val stateDataManager: StateDataManager) :
    PlayerState {

    /**
     * Requested play intent; read in initVideoSource's onNext to choose between PlayingState and
     * PausedState.
     */
    private var playing: Boolean = false
    /**
     * Held so a new clip or release can dispose the previous resources subscription before its
     * results arrive.
     */
    private var clipResourcesSubscription: Disposable? = null
    /**
     * Disposed before every new source load, so only the latest load can change state.
     */
    private var videoSourceSubscription: Disposable? = null
    /**
     * Position to seek to once the source is ready; applied to the next state after the
     * transition.
     */
    private var seekPosition: Long = 0

    override fun onHostResumed(): PlayerState = this

    /**
     * Unlike initialize, clears the previous clip's observables and per-clip flags first, so
     * nothing from the old clip leaks into the new one.
     */
    override fun reinitialize(clipResourcesObservable: Observable<ClipResources>): PlayerState {
        // Clear the data of the previous clip
        stateDataManager.apply {
            sourceObservable = null
            mediaStartedObservable = null
            clipControlsDisplayed = null
            adCardDisplayed = null
            sourceError = null
            mediaTimeUpdate = null
            currentClipCompletedObservable = null
            clipErrorObservable = null
        }

        stateDataManager.emitEvent(PlayerEventType.PLAYER_INITIALIZING_STARTED)

        initializeClip(clipResourcesObservable)

        return this
    }

    override fun initialize(clipResourcesObservable: Observable<ClipResources>): PlayerState {
        stateDataManager.emitEvent(PlayerEventType.PLAYER_INITIALIZING_STARTED)

        initializeClip(clipResourcesObservable)

        return this
    }

    override fun attachViews(
        mediaPlayerView: MediaPlayerView,
        controlPanelPresenter: ControlPanelPresenter,
        ima3Player: Ima3Player,
        castManager: CastManager,
        mediaPlayerViewListeners: MediaPlayerView.Listeners,
        controlPanelPresenterListener: ControlPanelPresenter.Listener,
        fullScreenSwitchTrigger: FullScreenSwitchTrigger?
    ): PlayerState {

        // Without a full-screen trigger, full screen is DISABLED rather than OFF, so the control
        // panel can tell the two apart.
        with(stateDataManager) {
            joinPlayerViews(
                mediaPlayerView,
                controlPanelPresenter,
                ima3Player,
                castManager,
                mediaPlayerViewListeners,
                controlPanelPresenterListener
            )
            this.fullScreenSwitchTrigger = fullScreenSwitchTrigger
            fullScreenState = if (fullScreenSwitchTrigger == null)
                FullScreenState.DISABLED else FullScreenState.OFF
        }
        // Views may arrive before or after clip info; this only loads the source if clip info is
        // already there.
        tryToPrepareMediaPlayerViews()
        return this
    }

    override fun onHostPaused(): PlayerState {
        playing = false
        return this
    }

    /**
     * Playback intent and seekPosition are not carried over to the new state.
     */
    override fun toPausedState(): PlayerState = PausedState(stateDataManager)

    override fun observePlayerEvents(): Observable<*> = stateDataManager.playerEvents

    /**
     * Restarts loading with only the midroll resources and marks the player as playing, so it
     * starts as soon as the source is ready.
     */
    override fun playMidroll(midrollClipResources: ClipResources): PlayerState {
        val midrollClipObservable = Observable.just(midrollClipResources)
        reinitialize(midrollClipObservable)
        play()
        return this
    }

    override fun onUserInteraction(): PlayerState {
        stateDataManager.onUserInteraction()
        return this
    }

    override fun onMediaAdReady(): PlayerState {
        // Does nothing until the ad reports ready, so repeated notifications before then are
        // ignored.
        if (stateDataManager.mediaAd.isReady) {
            stateDataManager.prepareMediaAd()
            play()
        }
        return this
    }

    override fun onPlaybackStarted(): PlayerState = PlayingState(stateDataManager)

    /**
     * Both subscriptions are disposed before the players are released, so a late emission cannot
     * act on released players.
     */
    override fun release(): PlayerState {
        clipResourcesSubscription?.dispose()
        videoSourceSubscription?.dispose()
        stateDataManager.releasePlayers()

        return NotInitializedState(stateDataManager)
    }

    override fun resume(): PlayerState {
        play()
        return this
    }

    override fun stopMedia(): PlayerState {
        stateDataManager.stopAllMedia()
        return this
    }

    /**
     * Nothing is playing yet, so the position is only stored and applied after loading.
     */
    override fun seekTo(position: Long): PlayerState {
        seekPosition = position
        return this
    }

    override fun switchQuality(): PlayerState {
        stateDataManager.videoQuality = stateDataManager.videoQuality.switchQuality()
        // Captures where the current view is so the reload in the new quality resumes there; with
        // no view the position becomes -1L.
        seekPosition = stateDataManager.mediaPlayerManager.mediaPlayerView?.currentTime ?: -1L

        // Shows the cover while the source reloads in the new quality.
        stateDataManager.controlPanelPresenter?.showClipCover(
            stateDataManager.clipInfoManager.clipCover,
        )
        tryToPrepareMediaPlayerViews()
        return this
    }

    override fun onClickThrough(): PlayerState {
        stateDataManager.clipInfoManager.onClickThrough()
        return this
    }

    override fun stop(): PlayerState {
        playing = false
        return NotInitializedState(stateDataManager)
    }

    /**
     * Sets the intent first; if clip info is already retrieved the source load starts now,
     * otherwise the flag waits for it.
     */
    override fun play(): PlayerState {
        playing = true
        tryToPrepareMediaPlayerViews()
        return this
    }

    override fun finish(): PlayerState {
        // Logged rather than thrown; the state stays unchanged.
        AnalyticsHolder.logError(WPPlayerException("Can't finish playing, player hasn't been initialized yet."))
        return this
    }

    override fun pause(): PlayerState {
        playing = false
        return this
    }

    override fun onHostStopped(): PlayerState = this

    /**
     * A failed clip is marked first, so hasMoreToPlay decides based on what remains after it.
     */
    override fun onError(e: WPPlayerException): PlayerState {
        AnalyticsHolder.logEvent(PlayerErrorEvent(e))

        // set failed flag because clip failed to initialize
        stateDataManager.markCurrentClipFailed()

        stateDataManager.apply {
            // With more to play, loading restarts from the same resources and this state
            // continues; otherwise players are released, the capping request and error event are
            // sent, and the player drops to NotInitializedState.
            return if (hasMoreToPlay()) {
                // Player can continue trying to play the remaining videos
                initializeClip(Observable.just(stateDataManager.clipResources))
            } else {
                // Release all MediaPlayerViews and reset player to initial state
                releasePlayers()
                clipInfoManager.sendCappingRequestIfNeeded()
                emitEvent(PlayerEventType.PLAYER_ERROR )
                onPlayerError(e)
                NotInitializedState(
                    this
                )
            }
        }
    }

    override fun skipAd(): PlayerState = throw WPPlayerException("Can't skip ad when player is not initialized.")

    /**
     * Called by initialize, reinitialize and onError; it disposes the old source and resources
     * subscriptions and clears saved clip info before subscribing, so only the new clip's
     * resources reach the consumers.
     */
    fun initializeClip(clipResourcesObservable: Observable<ClipResources>): InitializingState {
        // Stop all associated playing media
        stateDataManager.stopAllMedia()

        stateDataManager.emitEvent(PlayerEventType.CLIP_INITIALIZING_STARTED)

        videoSourceSubscription?.dispose()
        stateDataManager.clipInfoManager.removeSavedClipInformation()

        clipResourcesSubscription?.dispose()
        clipResourcesSubscription = clipResourcesObservable
            .subscribe(ClipResourcesConsumer(this), ClipResourcesErrorConsumer(this))

        return this
    }

    /**
     * Shared gate for attachViews, play and switchQuality; until clip info is retrieved these
     * calls only update the fields.
     */
    fun tryToPrepareMediaPlayerViews() {
        // Initialize only if clip info has been fetched
        if (stateDataManager.clipInfoManager.wasClipInfoRetrieved()) {
            initVideoSource()
        }
    }

    /**
     * Builds an observable that emits the clip duration in milliseconds, then on success adjusts
     * ad segment counts, logs the outcome, and moves to a playing or paused state.
     */
    fun initVideoSource() {
        videoSourceSubscription?.dispose()

        // A mocked source skips the media player and emits a fixed duration, mapping the current
        // quality's URLs on the way; missing resources or URLs become an error.
        val videoUrlObservable: Observable<Long> = if (stateDataManager.isMockedSource()) {
            val clipResources = stateDataManager.clipResources
            val clipUrls = clipResources?.getCurrentClipUrls(stateDataManager.videoQuality)

            if (clipResources == null || clipUrls == null) {
                Observable.error(
                    WPPlayerException("Empty urls list")
                )
            } else {
                Observable.just(30L)
                    .doOnNext(ClipUrlsMapper(clipUrls, stateDataManager))
            }
        } else {
            // A null from loadSource means no player is assigned, which is turned into an error
            // instead of a silent no-op.
            stateDataManager.mediaPlayerManager.loadSource(
                stateDataManager.clipResources!!,
                stateDataManager.videoQuality
            ) ?: Observable.error(
                WPPlayerException("Trying to set source to not assigned player!")
            )
        }

        videoSourceSubscription = videoUrlObservable
            .doOnSubscribe(StateDataConsumer(stateDataManager))
            .doOnTerminate(VideoSourceCallback(stateDataManager))
            .subscribeBy(
                onError = {
                    val clipLayoutInitData = stateDataManager.clipLayoutInitData
                    if (clipLayoutInitData.hasLayout()) {
                        // Failures are logged as layout failures when the clip has a layout and as
                        // plain video failures otherwise, then reported through notifyError.
                        AnalyticsHolder.logEvent(
                            LayoutInitFailureEvent(
                                clipLayoutInitData.layoutType.name,
                                stateDataManager.clipResources?.mediaAdBlockSegmentCount ?: 0,
                                it
                            )
                        )
                    } else {
                        AnalyticsHolder.logEvent(VideoInitFailureEvent(it))
                    }
                    stateDataManager.notifyError(WPPlayerException.from(it))
                },
                onNext = { duration ->
                    val clipResources = stateDataManager.clipResources
                    if (clipResources?.currentClip != null && clipResources.currentClip is Ima3Ad) {
                        // One ad segment per started 15 seconds of the ad duration
                        val segmentCount = ceil(duration.toFloat() / 1000 / 15).toInt()
                        // Stored on clipInfoManager, so the success event and later states read
                        // the updated counts.
                        stateDataManager.clipInfoManager.clipResources = clipResources.copy(
                            currentClip = (clipResources.currentClip as Ima3Ad).copy(segmentCount = segmentCount),
                            adsInfo = clipResources.adsInfo?.copy(
                                segmentCount = clipResources.adsInfo.segmentCount -
                                    (clipResources.currentClip as Ima3Ad).segmentCount + segmentCount
                            )
                        )
                    }

                    val clipLayoutInitData = stateDataManager.clipLayoutInitData
                    if (clipLayoutInitData.hasLayout()) {
                        AnalyticsHolder.logEvent(
                            LayoutInitSuccessEvent(
                                clipLayoutInitData.layoutType.name,
                                stateDataManager.clipResources?.mediaAdBlockSegmentCount ?: 0
                            )
                        )
                    } else {
                        AnalyticsHolder.logEvent(VideoInitSuccessEvent())
                    }

                    var nextState: PlayerState = this
                    if (stateDataManager.clipInfoManager.wasClipInfoRetrieved()) {
                        stateDataManager.controlPanelPresenter?.setPlayerViewData(
                            PlayerViewData(
                                stateDataManager.mainVideoTitle,
                                stateDataManager.clipInfoManager.mainVideoDescription,
                                stateDataManager.clipInfoManager.mainVideoMinimalAge,
                                seekPosition,
                                duration,
                                stateDataManager.fullScreenState,
                                stateDataManager.clipInfoManager.isMainVideoLiveStream,
                                stateDataManager.mediaAd.isDisplayed
                            )
                        )
                        // The new state is made current only after play or pause and seekTo have
                        // run on it, using the values recorded during loading.
                        if (playing) {
                            val playingState = PlayingState(stateDataManager)
                            nextState = playingState
                            playingState.play()
                            playingState.seekTo(seekPosition)
                        } else {
                            val pausedState = PausedState(stateDataManager)
                            nextState = pausedState
                            pausedState.pause()
                            pausedState.seekTo(seekPosition)
                        }
                    }
                    stateDataManager.changeState(nextState)
                }
            )
    }

    /**
     * Always false here, even after the source is ready, because readiness is represented by
     * switching to another state.
     */
    override fun isInitialized(): Boolean = false
}
