/*
 * Turns player, clip and cast activity into a single stream of PlayerEvent values and wires that
 * stream to the control panel, tracking, ad extensions and the cast manager. Callbacks from the
 * manifest, tracking and load-time listeners store values in mutable fields, and emitPlayerEvent
 * copies them, along with clip resources and live view readings, into each event it pushes onto
 * playerEvents. Derived streams such as stopEvents, playerStates and the lazy playback and
 * viewability streams all start from playerEvents or the attached view. attachViews must run after
 * the views exist, because it attaches the view first and then subscribes heartbeats, buffering,
 * viewability, extension and cast idle-timeout pipelines. All of these subscriptions are held in
 * one CompositeDisposable. Clip resource handling is delegated to ClipResourceManagerImpl.
 */
package pl.wp.player.state

import app.media.player.PlayerEvent
import app.media.player.VideoPlayer
import app.media.player.cast.CastManager
import app.media.player.extension.ClickThroughTracker
import app.media.player.extension.ExtensionManager
import app.media.player.extension.ExtensionTrackers
import app.media.player.extension.ImpressionTracker
import app.media.player.extension.ProgressTracker
import app.media.player.extension.ViewabilityTracker
import app.media.player.ima.Ima3Player
import app.media.player.rx.filterOut
import app.media.player.settings.PlayerSettings
import app.media.player.state.MediaPlayerViewManager
import app.media.player.state.PlayerStateController
import app.media.player.stream.listener.LoadTimeListener
import app.media.player.stream.listener.ManifestInfoListener
import app.media.player.stream.listener.TrackingInfoListener
import app.media.player.tracking.TrackingEventService
import app.media.player.view.BrowserService
import app.media.player.view.controlpanel.ControlPanelPresenter
import app.media.player.view.mediaplayer.MediaPlayerView
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.withLatestFrom
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import pl.wp.player.ClipNotFoundException
import pl.wp.player.ExoPlayerState
import pl.wp.player.ManifestException
import pl.wp.player.PlayerEventType
import pl.wp.player.WPPlayerException
import pl.wp.player.cast.CastEventType
import pl.wp.player.fullscreen.FullScreenState
import pl.wp.player.model.ClipEvent
import pl.wp.player.model.ClipResourceManager
import pl.wp.player.model.ClipResourceManagerImpl
import pl.wp.player.quality.VideoQuality
import pl.wp.player.statistic.PlayerState
import pl.wp.player.statistic.getPlayerStates
import pl.wp.player.statistic.trackWith
import pl.wp.player.util.CircularStack
import pl.wp.player.view.controlpanel.ErrorType
import java.io.IOException
import java.util.Random
import java.util.concurrent.TimeUnit

/**
 * Manager class to bridge small logic fragments (some encapsulated in Interfaces/abstract classes), composes it and delegates to view layer.
 * Contains some business logic not related to presentation layer, cast simple (stateless) UI notifications and UI state
 */
class StateDataManager(
    private var videoQuality: VideoQuality,
    private var wpPlayerSettings: PlayerSettings,
    private var fullScreenState: FullScreenState,
    private val mediaPlayerViewManager: MediaPlayerViewManager,
    trackingEventService: TrackingEventService,
    browserService: BrowserService
) : ClipResourceManager by ClipResourceManagerImpl(trackingEventService, browserService, wpPlayerSettings),
    ManifestInfoListener, TrackingInfoListener, LoadTimeListener {

    /**
     * Set from outside; toggleFullScreen and the presenter share these references.
     */
    var stateListener: PlayerStateController.Listener? = null
    var controlPanelPresenter: ControlPanelPresenter? = null
    /**
     * Assigned in attachViews; until then isCastConnected returns false.
     */
    var castManager: CastManager? = null
    var fullScreenSwitchTrigger: VideoPlayer.FullScreenSwitchTrigger? = null
    var manifestErrorListener: VideoPlayer.ManifestErrorListener? = null
    var mediaPlayerViewListeners: MediaPlayerView.Listeners? = null
    /**
     * The fields from here down are filled by the listener callbacks below and stay null until
     * their callback arrives; each event copies their current values.
     */
    var clipStartTime: Long? = null
    var requestTime: Long? = null
    var bufferedPosition: Long? = null
    var contentUrl: String? = null
    var trackingId: String? = null
    var serviceId: String? = null
    var manifestErrorCode: Int? = null
    var cdnUrl: String? = null

    /**
     * How long a buffering, session-started or interrupted cast state may last before the cast
     * manager is told about a timeout.
     */
    private val castIdleTimeoutSeconds = 10L
    private val maxEventHistory = 15
    /**
     * Period of the heartbeat interval, which also emits its first tick after this delay.
     */
    private val initialDelaySeconds = 1L
    /**
     * Ticks per heartbeat: with a 1-second interval, buffer(5, 5) yields one heartbeat per 5
     * seconds of play.
     */
    private val heartBeatCount = 5
    private val disposables = CompositeDisposable()
    /**
     * Hot subject, so each subscriber sees only events emitted after it subscribed;
     * emitPlayerEvent is its only producer here.
     */
    private val playerEvents = PublishSubject.create<PlayerEvent>()
    private val cdnUrls = PublishSubject.create<String>()
    /**
     * Built from playerEvents at construction and bound to the control panel in attachViews.
     */
    val playerStates: Observable<PlayerState> = playerEvents.getPlayerStates()
    private val castIdleStateRescuer = PublishSubject.create<CastEventType>()
    private val castEventHistory = CircularStack<CastEventType>(maxEventHistory)

    /**
     * Created on first use inside attachViews, after the view is attached; without a view,
     * progress falls back to Observable.never. The clip duration is read when the Single is
     * subscribed, not here.
     */
    private val extensionManager: ExtensionManager by lazy {
        val playerState = mediaPlayerViewManager.mediaPlayerView?.getProgressEvents() ?: Observable.never()
        val clipDuration = Single.fromCallable { mediaPlayerViewManager.getClipDuration() }

        ExtensionManager(
            ExtensionTrackers(
                ProgressTracker(playerState, clipDuration),
                ImpressionTracker(),
                ClickThroughTracker(clickThroughs),
                ViewabilityTracker(playbackStateChanges, playerEvents)
            )
        )
    }

    /**
     * Shared so the takeUntil calls below reuse one upstream filter; these events end the
     * heartbeat and buffering windows.
     */
    val stopEvents: Observable<PlayerEvent> = playerEvents.filter(EventFilter<PlayerEvent>(1, this)).share()
    val playerClipInitializingOrPlayingStarted: Observable<PlayerEvent> =
        playerEvents.filter(EventFilter<PlayerEvent>(0, this)).share()

    /**
     * Tracking of player events is set up only when the settings carry a service name.
     */
    init {
        wpPlayerSettings.serviceName?.let { serviceName ->
            // random id identifying this player instance in tracking
            val trackingServiceId = Random().nextInt(99999999).toString()
            // The id is random in 0..99999998 and differs for each instance.
            disposables.add(
                playerEvents.trackWith(
                    trackingEventService,
                    serviceName,
                    trackingServiceId,
                    Schedulers.computation()
                )
            )
        }
    }

    /**
     * For each finished video-source initialization, runs viewability tracking when the clip is an
     * ad and emits one Unit when that tracking completes; switchMap cancels a previous run when a
     * new source initializes. Shared so both subscribers below reuse one tracking run.
     */
    private val viewabilityEvents: Observable<Unit> by lazy {
        playerEvents.observeOn(Schedulers.io())
            .filter { it.type == PlayerEventType.VIDEO_SOURCE_INITIALIZING_FINISHED }
            .switchMap {
                // toSingleDefault turns completion into a single Unit emission; non-ad sources
                // emit nothing, so no Vimp or Success follows them.
                if (it.isAd) {
                    ViewabilityTracker(playbackStateChanges, playerEvents).trackViewability("2")
                        .toSingleDefault(Unit)
                        .toObservable()
                } else {
                    Observable.empty<Unit>()
                }
            }
            .share()
    }

    /**
     * Samples the latest playback state on each progress event. Rendered-first-frame is dropped
     * and repeats are removed before sampling, but the output can repeat: state BUFFERING followed
     * by two progress ticks emits BUFFERING twice. Nothing is emitted until a state has arrived,
     * and nothing at all without an attached view.
     */
    private val playbackStateChanges: Observable<ExoPlayerState> by lazy {

        val playerState = mediaPlayerViewManager.mediaPlayerView?.getProgressEvents() ?: Observable.never()
        val stateEvents = mediaPlayerViewManager.mediaPlayerView?.getPlaybackStateEvents() ?: Observable.empty()
        val states = stateEvents.observeOn(Schedulers.io())
            .map { it.state }
            .filterOut(RenderedFirstFrameFilter).distinctUntilChanged()

        playerState.withLatestFrom(states).map { (_, state) -> state }.share()
    }

    /**
     * The tracking id is stored as given, including null.
     */
    override fun onTrackingId(id: String?) {
        trackingId = id
    }

    /**
     * The URL is pushed to the cdnUrls subject and also kept for later events.
     */
    override fun onCdnUrl(cdnUrl: String) {
        cdnUrls.onNext(cdnUrl)
        this.cdnUrl = cdnUrl
    }

    override fun onContentUrl(url: String) {
        contentUrl = url
    }

    override fun onClipStartTime(time: Long) {
        clipStartTime = time
    }

    override fun onServiceId(id: String?) {
        serviceId = id
    }

    /**
     * The code is stored even when null, which clears it, but only a non-null code is reported to
     * the manifest error listener.
     */
    override fun onManifestErrorCode(code: Int?) {
        manifestErrorCode = code
        if (code != null) {
            manifestErrorListener?.onError(ManifestException(code))
        }
    }

    override fun onRequestTime(time: Long) {
        requestTime = time
    }

    override fun onBufferedPosition(position: Long) {
        bufferedPosition = position
    }

    /**
     * Binds the views and starts every long-lived pipeline. The view manager must be attached
     * first, because the lazy streams read the view when they are first used further down this
     * method.
     */
    fun attachViews(
        mediaPlayerView: MediaPlayerView,
        controlPanelPresenter: ControlPanelPresenter,
        ima3Player: Ima3Player,
        castManager: CastManager,
        mediaPlayerViewListeners: MediaPlayerView.Listeners,
        controlPanelPresenterListener: ControlPanelPresenter.Listener
    ) {
        // Must precede the lazy streams below; otherwise they would be built without a view.
        mediaPlayerViewManager.attach(mediaPlayerView, ima3Player, mediaPlayerViewListeners)
        mediaPlayerView.setPlaybackListener(mediaPlayerViewListeners)
        mediaPlayerView.setControlsListener(mediaPlayerViewListeners)
        // User actions from the control panel are handled by the given listener, and that
        // subscription is kept with the others.
        addSubscription(controlPanelPresenterListener.subscribeTo(controlPanelPresenter.getUserActions()))

        this.controlPanelPresenter = controlPanelPresenter
        this.castManager = castManager
        this.mediaPlayerViewListeners = mediaPlayerViewListeners

        // Initialized before its cast events are subscribed below.
        castManager.initialize()

        // control panel errors notify the cast manager
        controlPanelPresenter.getErrors()?.let { errors ->
            disposables.add(errors.subscribe { castManager.onError() })
        }

        // simple events used in tracking systems
        disposables.add(
            mediaPlayerViewManager.getPlayerClipEvents().mergeWith(clipEvents)
                .filter { it !is ClipEvent.Success }
                .observeOn(Schedulers.io())
                .subscribe { trackEvent(it) }
        )
        // cast events watched for idle timeouts
        this.castManager?.getCastEvents()?.let { castEvents ->
            disposables.add(castEvents.subscribe { castIdleStateRescuer.onNext(it) })
        }

        //Player events
        disposables.add(
            playerClipInitializingOrPlayingStarted.observeOn(Schedulers.io())
                .switchMap {
                    // Each start event restarts a 1-second interval (switchMap drops the old one),
                    // and any stop event ends it. The buffer count is not reset on stop, so
                    // leftover ticks carry into the next play: 7 seconds of play followed by 3
                    // more gives heartbeats after ticks 5 and 10. Groups are still consumed while
                    // cast is connected, but no heartbeat is emitted.
                    Observable.interval(initialDelaySeconds, TimeUnit.SECONDS).takeUntil(stopEvents)
                }
                .buffer(heartBeatCount, heartBeatCount)
                .filter { !isCastConnected() }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { emitPlayerEvent(PlayerEventType.PLAYING_HEART_BEAT) }
        )

        disposables.add(
            playerClipInitializingOrPlayingStarted.observeOn(Schedulers.io())
                .switchMap {
                    // While playing, each sampled BUFFERING state becomes a BUFFERING player
                    // event, once per progress tick during which buffering persists.
                    playbackStateChanges
                        .filter { state -> state == ExoPlayerState.STATE_BUFFERING }
                        .takeUntil(stopEvents)
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { emitPlayerEvent(PlayerEventType.BUFFERING) }
        )
        //Viewability event
        disposables.add(
            viewabilityEvents
                .subscribe {
                    // Each completed ad viewability run is tracked as a Vimp.
                    trackEvent(ClipEvent.Vimp)
                }
        )
        // When the clip resources report viewability, Success is tracked from the viewability
        // stream itself.
        disposables.add(
            viewabilityEvents
                .filter { clipResources?.viewability == true }
                .subscribe {
                    trackEvent(ClipEvent.Success)
                }
        )
        // When viewability is reported as false, Success is tracked instead when a Vimp arrives
        // from the clip event streams.
        disposables.add(
            mediaPlayerViewManager.getPlayerClipEvents().mergeWith(clipEvents)
                .filter { it is ClipEvent.Vimp && clipResources?.viewability == false }
                .observeOn(Schedulers.io())
                .subscribe {
                    trackEvent(ClipEvent.Success)
                }
        )

        // ad extension events
        disposables.add(
            extensionManager.attachExtensions(
                playerEvents,
                Single.fromCallable { mediaPlayerViewManager.clipResources?.getAdExtensions() ?: emptyList() }
            ).subscribe { event -> trackEvent(event) }
        )
        // Control panel presenter updates on player state changes
        addSubscription(controlPanelPresenter.bindPlayerStates(playerStates))

        // Each cast event restarts the idle timer. Buffering, session-started and interrupted
        // events start a 10-second timer, and any other event cancels it. For example, BUFFERING
        // at 0 s and PLAYING at 4 s gives no timeout, while BUFFERING followed by 10 quiet seconds
        // notifies the cast manager on the main thread.
        castIdleStateRescuer
            .observeOn(Schedulers.io())
            .switchMap {
                if (it == CastEventType.BUFFERING || it == CastEventType.SESSION_STARTED || it == CastEventType.INTERRUPTED) {
                    Observable.timer(
                        castIdleTimeoutSeconds,
                        TimeUnit.SECONDS,
                        Schedulers.computation()
                    )
                } else {
                    Observable.never<Long>()
                }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(TimeoutNotifier<Long>(castManager))
            .apply {
                disposables.add(this)
            }
    }

    /**
     * The next state comes from the current one and the trigger, which may be null, and is then
     * pushed to the presenter.
     */
    fun toggleFullScreen() {
        fullScreenState = fullScreenState.switchState(fullScreenSwitchTrigger)
        controlPanelPresenter?.setFullScreenState(fullScreenState)
    }

    fun enableAutoPlay() {
        // Settings are replaced with a copy rather than changed in place.
        wpPlayerSettings = wpPlayerSettings.copy(isAutoFullWidth = false)
        emitPlayerEvent(PlayerEventType.STARTED_WITH_AUTO_PLAY)
    }

    /**
     * Evaluates to null when no IMA player is held.
     */
    fun releaseIma3Player() = mediaPlayerViewManager.ima3Player?.release()

    /**
     * Builds a snapshot at call time and delivers it synchronously to current subscribers. With no
     * view, position and duration are -1 and the buffer is 0; flags default to false.
     * isMainContentEmpty is true only when there is no main video but ads info exists. clipConfig
     * comes from the view manager's clip resources, while the other clip fields come from the
     * delegated clipResources.
     */
    fun emitPlayerEvent(playerEventType: PlayerEventType) {
        playerEvents.onNext(
            PlayerEvent(
                type = playerEventType,
                isAd = clipResources?.isCurrentClipAd ?: false,
                isAdBlock = clipResources?.isDaiAdBlock ?: false,
                clipType = clipResources?.currentClip?.clipLayoutInitData?.clipType,
                url = mediaPlayerViewManager.mediaPlayerView?.getUrl(),
                clipConfig = mediaPlayerViewManager.clipResources?.getClipConfig(),
                clipsInAdBlock = clipResources?.adCount,
                remainingClipsInAdBlock = clipResources?.remainingAdsCount,
                remainingSecondsInAdBlock = clipResources?.remainingAdsSegmentCount,
                endTimeInMillis = clipResources?.adBlockEndInMillis,
                additionalAdData = clipResources?.currentClipAdditionalAdData,
                currentPosition = mediaPlayerViewManager.mediaPlayerView?.getCurrentTime() ?: -1L,
                duration = mediaPlayerViewManager.mediaPlayerView?.getDurationInMillis() ?: -1L,
                quality = videoQuality.toString(),
                isMainContentEmpty = (clipResources?.mainVideo == null)
                        && (clipResources?.adsInfo != null),
                mediaPlayerSource = clipResources?.mediaPlayerSource,
                mediaOwner = clipResources?.mediaOwner,
                mediaAdRequest = clipResources?.mediaAdRequest,
                mediaAdForm = clipResources?.mediaAdForm,
                mediaId = clipResources?.mediaId,
                mediaAdBlockSegmentCount = clipResources?.mediaAdBlockSegmentCount,
                mediaStreamType = clipResources?.mediaStreamType,
                bufferPercent = mediaPlayerViewManager.mediaPlayerView?.getBufferPercentage()
                        ?: 0,
                width = mediaPlayerViewManager.liveMediaPlayerView?.getVideoWidth(),
                height = mediaPlayerViewManager.liveMediaPlayerView?.getVideoHeight(),
                bufferedPosition = bufferedPosition,
                pixWidth = mediaPlayerViewManager.liveMediaPlayerView?.getVideoPixelWidth(),
                pixHeight = mediaPlayerViewManager.liveMediaPlayerView?.getVideoPixelHeight(),
                contentUrl = contentUrl,
                clipStartTime = clipStartTime,
                requestTime = requestTime,
                trackingId = trackingId,
                serviceId = serviceId,
                manifestErrorCode = manifestErrorCode,
                adTitle = clipResources?.adTitle,
                campaignId = clipResources?.campaignId,
                isViewability = clipResources?.viewability ?: false,
                isClick = clipResources?.isAdClicked ?: false,
                cdnUrl = cdnUrl
            )
        )
    }

    /**
     * Returns the Boolean result of the add.
     */
    fun addSubscription(disposable: Disposable) = disposables.add(disposable)

    /**
     * True only when the cast manager is connected, clip resources exist and the current clip is
     * not an ad; during an ad, callers take their local branches.
     */
    fun isCastConnected() = (castManager?.isConnected() ?: false) and
            (clipResources?.let { !it.isCurrentClipAd } == true)

    fun resetControlPanel() {
        controlPanelPresenter?.reset()
    }

    /**
     * While casting, only the cast device is paused. Locally, the presenter is notified, the view
     * is stopped and IMA is released. Both paths then emit STOPPED before ALL_FINISHED.
     */
    fun stopPlayback() {
        if (isCastConnected()) {
            castManager?.pause()
        } else {
            controlPanelPresenter?.onPlaybackStopped()
            mediaPlayerViewManager.mediaPlayerView?.stop()
            releaseIma3Player()
        }
        emitPlayerEvent(PlayerEventType.PLAYING_STOPPED)
        emitPlayerEvent(PlayerEventType.PLAYING_ALL_FINISHED)
    }

    fun pauseLocalPlayback() {
        // Does nothing while casting.
        if (!isCastConnected()) {
            controlPanelPresenter?.onPlaybackPaused(clipLayoutInitData)
            mediaPlayerViewManager.mediaPlayerView?.pause()
        }
    }

    /**
     * Shown only when the error view is enabled. The cause decides the type: an IOException is a
     * connection error, ClipNotFoundException means the clip was not found, and anything else,
     * including no cause, counts as a codec error.
     */
    fun handlePlayerError(error: WPPlayerException) {
        if (wpPlayerSettings.isErrorViewEnabled) {
            val errorType = when (error.cause) {
                is IOException -> ErrorType.CONNECTION_ERROR
                is ClipNotFoundException -> ErrorType.CLIP_NOT_FOUND
                else -> ErrorType.CODEC_ERROR
            }
            controlPanelPresenter?.showError(errorType)
            // The retry button appears only for error types marked retrievable.
            if (errorType.retrievable) {
                controlPanelPresenter?.showRetryButton()
            }
        }
    }

}
