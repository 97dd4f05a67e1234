package app.mediasession

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import android.util.Log
import androidauto.AndroidAutoState
import androidauto.PhoneUiPlaybackSync
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.analytics.SingularAnalytics
import app.jalrevik.PlaybackCommand
import app.jalrevik.PlayerState
import app.jalrevik.PlayerState.PlaybackState
import app.nowplaying.MediaControllerFactory
import app.nowplaying.MediaServiceStopper
import app.webview.NavigationCommand
import com.singular.sdk.Singular
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import org.orbitmvi.orbit.ContainerHost
import org.orbitmvi.orbit.container
import pl.wp.android.openfm.media.player_bridge.StationRepository
import prefs.PlaybackSessionStore

/**
 * View model of the phone's web UI. It hands the page's URL to the launcher, routes media-session
 * commands to the web player or, while the car plays, to the car's player, and keeps the page and
 * the car in step: handoff of playback to the car, the car's station mirrored into the page, and
 * the page's favourites reported to the car.
 */
class UberController(
    private val context: Context,
    internal val playerState: MutableStateFlow<PlayerState>,
    internal val exceptionHandler: CoroutineExceptionHandler,
    internal val json: Json,
    internal val stationRepository: StationRepository,
    internal val playbackSessionStore: PlaybackSessionStore,
    private val preferences: SharedPreferences,
    internal val userIntents: Flow<PlaybackCommand>,
    private val mediaControllerFactory: MediaControllerFactory,
    private val mediaServiceStopper: MediaServiceStopper,
    internal val androidAutoConnectionState: AndroidAutoState,
    internal val phoneUiPlaybackSyncState: PhoneUiPlaybackSync,
) : ViewModel(), ContainerHost<LoadState, UserIntent> {
    override val container = viewModelScope.container<LoadState, UserIntent>(LoadState.Loading) {
        ScopeLauncher(this@UberController, this).invoke(viewModelScope)
    }

    /** Commands for the WebView, run by the launcher activity. */
    val webCommandChannel = Channel<NavigationCommand>(Channel.UNLIMITED)

    internal data class PendingWebSync(val slug: String, val forceLoadIfUnavailable: Boolean)

    internal data class PendingNativeSync(val slug: String, val waitForWebPauseBeforeAutoplay: Boolean)

    internal data class PendingHandoff(val slug: String, val reason: String)

    internal class JobGroup {
        private val jobs = mutableListOf<Job>()

        fun add(job: Job) {
            jobs.removeAll { !it.isActive }
            jobs += job
        }

        fun cancelAll() {
            jobs.forEach { it.cancel() }
            jobs.clear()
        }
    }

    /** The station the page shows, as it last reported. */
    internal var webStationSlug: String? = null
    internal var webSyncTimeoutJob: Job? = null
    internal var nativeAutoplayJob: Job? = null
    internal val favoriteRetryJobs = JobGroup()
    internal var favoritesRefreshJob: Job? = null
    internal var pendingWebSync: PendingWebSync? = null
    internal var pendingNativeSync: PendingNativeSync? = null
    internal var pendingHandoff: PendingHandoff? = null
    internal var lastMirroredSlug: String? = null
    internal var lastMirroredState: PlaybackState? = null

    /** The page state that the latest mirrored command will echo back. */
    internal val expectedMirroredCommands = mutableListOf<PlaybackState>()
    internal var lastTransportCommand: String? = null
    internal var lastEchoTimeMs = 0L
    internal var lastWebPlaybackState: PlaybackState? = null

    /** Id of the last favourites refresh request from the car that was seen. */
    internal var lastSeenRefreshRequestId = 0L

    /** Set once the page drives the car through playOnAndroidAuto / pauseOnAndroidAuto. */
    private var remoteControlsInUse = false
    private var controllerConnection: MediaControllerFactory.ControllerConnection? = null

    /** Drops the media controller and stops the media service. */
    internal val releaseMediaSession = Runnable {
        controllerConnection?.release()
        controllerConnection = null
        mediaServiceStopper.stopMediaService()
        SingularAnalytics.trackMediaSessionEnded()
    }

    init {
        viewModelScope.launch(exceptionHandler) { CatalogLoader(this@UberController)(this) }
        viewModelScope.launch(exceptionHandler) {
            androidAutoConnectionState.connected.collect { ConnectedStateCollector(this@UberController).runSuspend(it) }
        }
        viewModelScope.launch(exceptionHandler) {
            phoneUiPlaybackSyncState.pendingFavoritesRefresh().filterNotNull()
                .collect { FavoriteRefreshCollector(this@UberController).runSuspend(it) }
        }
        viewModelScope.launch(exceptionHandler) {
            playerState.collect {
                NativeHandoffCollector(this@UberController).runSuspend(it)
                NativePlaybackSyncCollector(this@UberController).runSuspend(it)
            }
        }
    }

    fun onUserIntent(intent: UserIntent) {
        when (intent) {
            is UserIntent.UserIntents -> viewModelScope.launch(exceptionHandler) {
                UserIntentRouter(this@UberController).handleIntent(intent.userIntent)
            }
        }
    }

    /** The launcher's onStart / onStop. The car's service reads the same flag. */
    fun setPhoneUiVisible(visible: Boolean) {
        phoneUiPlaybackSyncState.setVisible(visible)
        updateFavoritesRefreshLoop(if (visible) "phone-visible" else "phone-hidden")
        val state = playerState.value
        if (isNativeMirrorActive(state)) {
            viewModelScope.launch(exceptionHandler) { syncPhoneUiWithPlayback(state, forceLoadIfUnavailable = webStationSlug == null) }
        }
    }

    /** A page finished loading: its mirrored station is unknown again. */
    fun onPageLoaded() {
        lastMirroredSlug = null
        lastMirroredState = null
        setPhoneUiVisible(phoneUiPlaybackSyncState.visible.value)
    }

    // JavaScript bridge callbacks. They arrive on the WebView's bridge thread.

    fun onPlaybackStateChange(rawState: String) {
        viewModelScope.launch(exceptionHandler) { WebPlaybackStateHandler(this@UberController, rawState).runSuspend() }
    }

    fun onMetadataChange(rawMetadata: String) {
        viewModelScope.launch(exceptionHandler) { MetadataUpdater(this@UberController)(rawMetadata) }
    }

    /** The page opened a station; while the phone plays, it becomes the current station. */
    fun onOpenStation(slug: String?) {
        viewModelScope.launch(exceptionHandler) {
            webStationSlug = slug
            if (slug == null || playerState.value.playbackMode == PlayerState.PlaybackMode.NATIVE) return@launch
            playerState.value = playerState.value.copy(
                currentStationSlug = slug,
                currentStationName = stationRepository.findStationBySlug(slug)?.name,
                isCurrentStationFavorite = stationRepository.isFavoriteSlug(slug),
            )
        }
    }

    /** The page's answer to a mirrored station; an unavailable station page is loaded when asked for. */
    fun onStationSyncResult(slug: String, status: String, url: String) {
        viewModelScope.launch(exceptionHandler) {
            val pending = pendingWebSync?.takeIf { it.slug == slug }
            logSyncState("onStationSyncResult", "slug=$slug status=$status pending=$pending")
            if (pending == null) return@launch
            pendingWebSync = null
            webSyncTimeoutJob?.cancel()
            webSyncTimeoutJob = null
            if (status == "unavailable" && pending.forceLoadIfUnavailable) {
                loadStationPage(slug, url)
            } else if (status != "unavailable") {
                webStationSlug = slug
            }
        }
    }

    fun onFavoriteStationsSyncRequest() {
        viewModelScope.launch(exceptionHandler) { scheduleFavoriteStationsRetry(reason = "web-request") }
    }

    /**
     * Hands playback to the car. A playing page is paused first and the car starts once the page
     * confirms the pause.
     */
    fun onPlayOnAndroidAutoRequest(slug: String?) {
        viewModelScope.launch(exceptionHandler) {
            remoteControlsInUse = true
            val target = slug ?: webStationSlug ?: playerState.value.currentStationSlug
            logSyncState("playOnAndroidAuto", "slug=$slug target=$target")
            if (target == null || !androidAutoConnectionState.connected.value) return@launch
            playbackSessionStore.setPlaying(true)
            val webPlaying = lastWebPlaybackState == PlaybackState.PLAYING
            pendingNativeSync = PendingNativeSync(target, waitForWebPauseBeforeAutoplay = webPlaying)
            if (webPlaying) {
                pendingHandoffPauseRequest(target, "play-on-android-auto")
            } else {
                startNativeAutoplay(target)
            }
        }
    }

    fun onPauseOnAndroidAutoRequest() {
        viewModelScope.launch(exceptionHandler) {
            remoteControlsInUse = true
            playbackSessionStore.setPlaying(false)
            pendingNativeSync = null
            nativeAutoplayJob?.cancel()
            nativeAutoplayJob = null
            phoneUiPlaybackSyncState.pause()
        }
    }

    /** Kept for the playback analytics' identity provider, which reads the same key. */
    fun onUserIdChange(userId: String) {
        preferences.edit().apply {
            if (userId.isBlank()) remove(KEY_ANALYTICS_USER_ID) else putString(KEY_ANALYTICS_USER_ID, userId)
        }.apply()
    }

    fun onConsentChanged(hasConsent: Boolean) {
        Singular.limitDataSharing(!hasConsent)
    }

    fun onAdRevenue(platform: String, currency: String, revenue: Double) {
        SingularAnalytics.trackAdRevenue(platform, currency, revenue)
    }

    // Members used by the collectors and handlers of this package.

    internal fun logSyncState(step: String, details: String) {
        val state = playerState.value
        Log.i(
            TAG,
            "$step $details | aaConnected=${androidAutoConnectionState.connected.value} " +
                "phoneUiVisible=${phoneUiPlaybackSyncState.visible.value} mode=${state.playbackMode} " +
                "state=${state.playbackState} slug=${state.currentStationSlug} webSlug=$webStationSlug " +
                "webState=$lastWebPlaybackState pendingHandoff=${pendingHandoff?.slug} pendingNativeSync=${pendingNativeSync?.slug}",
        )
    }

    /**
     * Asks the page for its favourite station ids, retrying while it has no answer; the last try
     * reads the ids the page was served with. The ids replace the car's confirmed favourites and
     * complete the car's request [requestId].
     */
    internal fun scheduleFavoriteStationsRetry(reason: String, requestId: Long? = null) {
        favoriteRetryJobs.add(
            viewModelScope.launch(exceptionHandler) {
                for ((attempt, delayMs) in FAVORITES_RETRY_DELAYS_MS.withIndex()) {
                    delay(delayMs)
                    val ids = requestFavoriteStationIds(forceFallback = attempt == FAVORITES_RETRY_DELAYS_MS.lastIndex)
                    logSyncState("favoriteStations", "reason=$reason requestId=$requestId attempt=$attempt ids=$ids")
                    if (ids != null) {
                        stationRepository.syncWebFavorites(ids)
                        requestId?.let(phoneUiPlaybackSyncState::completeFavoritesRefresh)
                        return@launch
                    }
                }
            },
        )
    }

    private suspend fun requestFavoriteStationIds(forceFallback: Boolean): List<Int>? {
        val result = CompletableDeferred<String>()
        webCommandChannel.send(
            NavigationCommand.EvaluateJavascript(SuperAppScripts.favoriteStationsScript(forceFallback), "favorites", result::complete),
        )
        val raw = withTimeoutOrNull(SCRIPT_TIMEOUT_MS) { result.await() } ?: return null
        return runCatching { json.decodeFromString<List<Int>>(raw) }.getOrNull()
    }

    /** While the car is connected and the phone UI shows, favourites are refreshed periodically. */
    internal fun updateFavoritesRefreshLoop(reason: String) {
        favoritesRefreshJob?.cancel()
        favoritesRefreshJob = null
        if (!androidAutoConnectionState.connected.value || !phoneUiPlaybackSyncState.visible.value) return
        favoritesRefreshJob = viewModelScope.launch(exceptionHandler) {
            while (true) {
                delay(FAVORITES_REFRESH_INTERVAL_MS)
                scheduleFavoriteStationsRetry(reason = "refresh-loop:$reason")
            }
        }
    }

    internal fun isNativeMirrorActive(state: PlayerState): Boolean =
        androidAutoConnectionState.connected.value &&
            phoneUiPlaybackSyncState.visible.value &&
            state.playbackMode == PlayerState.PlaybackMode.NATIVE &&
            state.currentStationSlug != null

    /**
     * Shows the car's station in the page, with the page's own audio muted. When the page drives
     * the car as a remote, the car's play/pause state is shown there too. A station the page can't
     * show within the timeout is loaded as a page when [forceLoadIfUnavailable] is set.
     */
    internal suspend fun syncPhoneUiWithPlayback(state: PlayerState, forceLoadIfUnavailable: Boolean = false) {
        val slug = state.currentStationSlug ?: return
        if (slug != lastMirroredSlug || forceLoadIfUnavailable) {
            lastMirroredSlug = slug
            pendingWebSync = PendingWebSync(slug, forceLoadIfUnavailable)
            expectEcho(state.playbackState)
            evaluate(SuperAppScripts.androidAutoScript(true) + SuperAppScripts.currentStationScript(slug, null), "mirror-station:$slug")
            webSyncTimeoutJob?.cancel()
            webSyncTimeoutJob = viewModelScope.launch(exceptionHandler) {
                delay(WEB_SYNC_TIMEOUT_MS)
                if (pendingWebSync?.slug != slug) return@launch
                pendingWebSync = null
                if (forceLoadIfUnavailable) loadStationPage(slug, null)
            }
        }
        if (state.playbackState == lastMirroredState) return
        lastMirroredState = state.playbackState
        val command = if (state.playbackState == PlaybackState.PLAYING) "play" else "pause"
        // A state the page itself asked for is already shown there.
        val fromPage = command == lastTransportCommand && SystemClock.elapsedRealtime() - lastEchoTimeMs < ECHO_WINDOW_MS
        if (!usesRemoteControlsNow() || fromPage) return
        expectEcho(state.playbackState)
        evaluate(if (command == "play") SuperAppScripts.play() else SuperAppScripts.pause(), "mirror-state:$command")
    }

    internal fun clearEchoState() {
        remoteControlsInUse = false
        logSyncState("clearEchoState", "")
    }

    /** Pauses the page so that only the car plays [slug]; the page's pause acknowledges it. */
    internal suspend fun pendingHandoffPauseRequest(slug: String, reason: String) {
        pendingHandoff = PendingHandoff(slug, reason)
        logSyncState("pendingHandoffPauseRequest", "slug=$slug reason=$reason")
        expectEcho(PlaybackState.PAUSED)
        evaluate(SuperAppScripts.simulatePauseOnWebview(), "handoff-pause:$reason")
    }

    /**
     * True when [state] is the page echoing a command mirrored into it moments ago. The page's
     * next report answers the mirrored command either way, so the expectation ends here.
     */
    internal fun consumeExpectedEcho(state: PlaybackState): Boolean {
        val echoed = if (state == PlaybackState.PLAYING) state else PlaybackState.PAUSED
        val fresh = SystemClock.elapsedRealtime() - lastEchoTimeMs <= ECHO_WINDOW_MS
        return (fresh && echoed in expectedMirroredCommands).also { expectedMirroredCommands.clear() }
    }

    /** A page that stopped playing acknowledges a pending handoff. */
    internal fun forwardWebPauseAck(state: PlaybackState) {
        if (state != PlaybackState.PLAYING && pendingHandoff != null) {
            logSyncState("forwardWebPauseAck", "slug=${pendingHandoff?.slug}")
            pendingHandoff = null
        }
    }

    internal fun isNativePlaybackActive(): Boolean =
        androidAutoConnectionState.connected.value && playerState.value.playbackMode == PlayerState.PlaybackMode.NATIVE

    internal fun usesRemoteControlsNow(): Boolean = remoteControlsInUse && isNativePlaybackActive()

    /** Media-session commands go to the web player unless the car plays natively. */
    internal fun isRemoteControlsDisabled(): Boolean = !isNativePlaybackActive()

    /** The page's own play/pause, while the car plays, is applied to the car. */
    internal fun onWebTransportControlRequested(command: String) {
        lastTransportCommand = command
        lastEchoTimeMs = SystemClock.elapsedRealtime()
        playbackSessionStore.setPlaying(command == "play")
        if (command == "play") phoneUiPlaybackSyncState.play() else phoneUiPlaybackSyncState.pause()
    }

    internal fun updatePlaybackState(state: PlaybackState) {
        playerState.value = playerState.value.copy(playbackState = state)
    }

    /** Binds the media service, so web playback shows in the media notification and the car. */
    internal fun ensureMediaSession() {
        if (controllerConnection != null) return
        controllerConnection = mediaControllerFactory.connect(context)
        SingularAnalytics.trackMediaSessionStarted()
    }

    /** Web playback stopped: the session goes, and the service too unless the car uses it. */
    internal fun tearDownMediaSession() {
        if (controllerConnection == null) return
        if (androidAutoConnectionState.connected.value) {
            controllerConnection?.release()
            controllerConnection = null
        } else {
            releaseMediaSession.run()
        }
    }

    /** A web pause that a handoff waits for lets the car start the station. */
    internal fun triggerResumePlaybackCheck() {
        val sync = pendingNativeSync ?: return
        if (sync.waitForWebPauseBeforeAutoplay) startNativeAutoplay(sync.slug)
    }

    /** A handoff that does not wait for a web pause starts the car now. */
    internal fun resumePlayback() {
        val sync = pendingNativeSync ?: return
        if (!sync.waitForWebPauseBeforeAutoplay) startNativeAutoplay(sync.slug)
    }

    private fun startNativeAutoplay(slug: String) {
        nativeAutoplayJob?.cancel()
        nativeAutoplayJob = viewModelScope.launch(exceptionHandler) {
            pendingNativeSync = null
            logSyncState("nativeAutoplay", "slug=$slug")
            phoneUiPlaybackSyncState.play(slug)
        }
    }

    /** Only the latest mirrored command is awaited: it supersedes the earlier ones. */
    private fun expectEcho(state: PlaybackState) {
        expectedMirroredCommands.clear()
        expectedMirroredCommands += if (state == PlaybackState.PLAYING) state else PlaybackState.PAUSED
        lastEchoTimeMs = SystemClock.elapsedRealtime()
    }

    private suspend fun evaluate(script: String, source: String) {
        webCommandChannel.send(NavigationCommand.EvaluateJavascript(script, source) { logSyncState("script", "$source result=$it") })
    }

    private suspend fun loadStationPage(slug: String, url: String?) {
        val stationUrl = url?.takeUnless { it.isEmptyValue() }
            ?: stationRepository.findStationBySlug(slug)?.let { StationRepository.buildStationUrl(it) }
            ?: StationRepository.buildUrl(slug)
        webCommandChannel.send(NavigationCommand.LoadUrl(stationUrl))
    }

    override fun onCleared() {
        controllerConnection?.release()
        controllerConnection = null
    }

    private companion object {
        const val TAG = "OpenFMPhoneSync"
        const val KEY_ANALYTICS_USER_ID = "android_auto_analytics_user_id"
        const val SCRIPT_TIMEOUT_MS = 5_000L
        const val WEB_SYNC_TIMEOUT_MS = 5_000L
        const val ECHO_WINDOW_MS = 3_000L
        const val FAVORITES_REFRESH_INTERVAL_MS = 60_000L
        val FAVORITES_RETRY_DELAYS_MS = listOf(0L, 1_000L, 3_000L)
    }
}
