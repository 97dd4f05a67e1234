/*
 * Bridges a media session to radio playback as a Media3 SimpleBasePlayer with two session states.
 * The native state is backed by an internal ExoPlayer and applies while Android Auto is connected
 * and a station is prepared. Otherwise a web state mirrors the shared PlayerState flow and
 * forwards play, pause, next and previous to userIntents. Session commands go through
 * prepareNativePlayback, which resolves the stream URL on IO, and then applyNativePlayback, which
 * loads it. Listener events, the stall watchdog and retries then end in syncNativePlayerState and
 * invalidateNativeState. The pendingPlay intent and a generation counter are shared by all these
 * paths, and the counter makes an earlier prepare drop its result.
 */
package pl.wp.android.openfm.media.player_bridge

import analytics.PlaybackAnalytics
import analytics.AndroidAutoPlaybackSource
import analytics.StatsLog
import android.content.Context
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.HeartRating
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.SimpleBasePlayer
import androidx.media3.common.Timeline
import androidx.media3.common.Tracks
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.BehindLiveWindowException
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidauto.AndroidAutoState
import androidauto.PhoneUiPlaybackSync
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import config.HostConfig
import io.sentry.android.core.SentryLogcatAdapter
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.guava.future
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.jalrevik.PlaybackCommand
import app.jalrevik.PlayerState
import app.jalrevik.PlayerState.Metadata
import app.jalrevik.PlayerState.PlaybackMode
import app.jalrevik.PlayerState.PlaybackState
import app.jalrevik.Station
import app.jalrevik.normalizeArtist
import app.nowplaying.AudioFocusPolicy
import app.nowplaying.OpenFMNowPlayingRepository
import app.nowplaying.NowPlayingSong
import app.nowplaying.QueueNavigator
import app.nowplaying.mimeTypeForUrl
import resources.R
import prefs.PlaybackSessionStore

@Suppress("TooManyFunctions")
@UnstableApi
class StateDrivenPlayer(
    applicationContext: Context,
    private val hostConfig: HostConfig,
    private val playerState: MutableStateFlow<PlayerState>,
    private val userIntents: MutableSharedFlow<PlaybackCommand>,
    private val stationRepository: StationRepository,
    private val playbackSessionStore: PlaybackSessionStore,
    private val androidAutoConnectionState: AndroidAutoState,
    private val phoneUiPlaybackSyncState: PhoneUiPlaybackSync,
    private val playbackAnalytics: PlaybackAnalytics,
    private val nowPlayingRepository: OpenFMNowPlayingRepository
) : SimpleBasePlayer(applicationContext.mainLooper) {
    /**
     * Kept for string resources, such as the reconnecting text that scheduleNativeRetry shows
     * while a retry waits.
     */
    private val context = applicationContext
    /**
     * MainScope combines a SupervisorJob with Dispatchers.Main. A failing child, such as one
     * now-playing poll, therefore does not cancel the heartbeat or the web state collector.
     * handleRelease cancels the whole scope.
     */
    private val scope = MainScope()

    /**
     * Every stream request carries the host user agent, a fixed Referer and an Icy-MetaData
     * header. The header asks Shoutcast-style servers to interleave stream metadata.
     * Cross-protocol redirects are followed, so a stream URL may move between http and https.
     */
    private val httpDataSourceFactory: DefaultHttpDataSource.Factory =
        DefaultHttpDataSource.Factory()
            .setUserAgent(hostConfig.userAgent)
            .setAllowCrossProtocolRedirects(true)
            .setDefaultRequestProperties(mapOf("Referer" to "https://radio.example/", "Icy-MetaData" to "1"))
    /**
     * DefaultDataSource serves file, asset and content URIs itself and passes HTTP(S) URIs to the
     * factory above.
     */
    private val dataSourceFactory = DefaultDataSource.Factory(applicationContext, httpDataSourceFactory)

    /**
     * Both source factories share one data source stack. createMediaSource picks between them for
     * each URL.
     */
    private val hlsFactory = HlsMediaSource.Factory(dataSourceFactory)
    private val progressiveFactory = ProgressiveMediaSource.Factory(dataSourceFactory)

    /**
     * A default live configuration with every value unset. It is attached to each MediaItem and
     * MediaItemData so the session treats all entries as live radio.
     */
    private val liveConfiguration: MediaItem.LiveConfiguration = MediaItem.LiveConfiguration.Builder().build()

    // Live streams expose no content position to the session
    private val unsetPositionSupplier: PositionSupplier = PositionSupplier.getConstant(C.TIME_UNSET)

    /**
     * Built with default settings and kept private. Outside callers only see the State that this
     * wrapper builds, never ExoPlayer's own timeline or positions.
     */
    private val player: ExoPlayer =
        ExoPlayer.Builder(applicationContext)
            .build()

    /**
     * The station currently loaded into ExoPlayer, or retained after parking. Now-playing polls,
     * refreshNowPlaying and the watchdog compare against it to notice a station change or a
     * cleared session.
     */
    private var stationFromQueue: Station? = null
    /**
     * The URL last passed to setMediaSource. When it is null, applyNativePlayback is forced to
     * replace the media item. It survives parking, so hasRetainedNativePlayback stays true after
     * ExoPlayer's items are cleared.
     */
    private var currentUrl: String? = null
    /**
     * The browse context that chose the current queue. handleSeek passes it on so that moving
     * inside the queue keeps the same related-station list.
     */
    private var currentBrowseContextId: String? = null
    /**
     * The cached native State that getState returns, together with the signature it was built
     * from. Both are reset to null whenever the web state takes over or native playback is parked
     * or cleared.
     */
    private var currentSessionState: State? = null
    private var stateSignature: NativeStateSignature? = null
    /**
     * The cached web State. invalidateNativeState clears it, so a switch back to web mode rebuilds
     * it from the current flow value.
     */
    private var webSessionState: State? = null
    /**
     * True while a stream URL is being resolved. nativePlaybackState reports buffering during that
     * time, the watchdog skips its check, and handleSetPlayWhenReady only records intent.
     */
    @Volatile
    private var prepInFlight = false
    /**
     * The intent to be playing, kept separate from ExoPlayer's playWhenReady. Retries, stall
     * recovery, the session's playWhenReady and parking all read it. A failing stream therefore
     * still counts as wanted, even while ExoPlayer itself is idle.
     */
    @Volatile
    private var pendingPlay = false
    /**
     * Set while a recoverFromStall coroutine runs. It keeps a second recovery, the
     * BehindLiveWindow handler and the watchdog from stacking another reload on top.
     */
    @Volatile
    private var recoveryInFlight = false
    /**
     * The elapsedRealtime time when the watchdog last saw the position move. Zero means no
     * baseline has been taken yet.
     */
    @Volatile
    private var lastProgressAt = 0L
    /**
     * The pending delayed retry. Only one retry may wait at a time, and scheduleNativeRetry
     * returns early while it is still active.
     */
    private var retryJob: Job? = null
    /**
     * The elapsedRealtime time when playback was last meant to stop, and null while playing is
     * intended. handleSetPlayWhenReady uses it to detect a resume after a pause of a minute or
     * more.
     */
    private var lastPlayTimestamp: Long? = null
    private var retryAttempt = 0
    /**
     * The last fetched song, tagged with its station id so that a song from a previous station is
     * never shown.
     */
    private var nowPlaying: StationSong? = null
    private var nowPlayingJob: Job? = null
    /**
     * The collector started by handlePrepare. Holding it lets a repeated prepare reuse the running
     * collector.
     */
    private var webStateJob: Job? = null

    private companion object {
        /**
         * The backoff for each retry attempt. Attempt 1 waits 1 s, attempt 2 waits 3 s, and
         * attempt 3 and every later one wait 8 s, because scheduleNativeRetry caps the index at
         * the array size. The count goes back to zero when playback starts or the user pauses.
         */
        private val retryDelaysMs = longArrayOf(1_000L, 3_000L, 8_000L)
    }

    init {
        // The second argument, true, lets ExoPlayer request and manage audio focus itself. That is
        // what produces the audio-focus-loss reason handled in onPlayWhenReadyChanged.
        player.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                .build(),
            true
        )
        // ExoPlayer pauses on its own when audio output becomes noisy, for example when headphones
        // are unplugged. The resulting playWhenReady change reaches the listener like any other.
        player.setHandleAudioBecomingNoisy(true)
        // The listener is attached before analytics and the heartbeat, so the first ExoPlayer
        // events already reach refreshNativeSessionState.
        attachListener()
        // Start playback analytics on Android Auto / Media3
        playbackAnalytics.attachPlayer(player)
        Log.i("StateDrivenPlayer", "Android Auto analytics attached to native player")
        StatsLog.log(
            "StateDrivenPlayer init analyticsAttached=true muxEnabled=${hostConfig.muxEnabled} aaConnected=${androidAutoConnectionState.connected.value}"
        )
        // The watchdog starts at construction and only stops when handleRelease cancels the scope.
        startHeartbeat()
    }

    /**
     * The stations offered as the Android Auto queue. replaceNativeQueue only swaps this list, and
     * the session timeline is rebuilt from it later, in buildNativeState.
     */
    private var queueStations: List<Station> = emptyList()
    private var sessionItems: List<MediaItemData> = emptyList()
    /**
     * Reused across state rebuilds for as long as the queue's media ids are unchanged.
     * getPlaceholderState compares timelines by identity, so a new but equal instance would defeat
     * that check.
     */
    private var sessionTimeline: Timeline = Timeline.EMPTY
    @Volatile
    private var positionHint = C.TIME_UNSET
    @Volatile
    private var lastStallWindow = -1L
    /**
     * Advanced by every prepare, clear and park. A prepare compares its own value after resolving
     * the URL, and any later advance makes it drop its result.
     */
    private val generation = AtomicLong(0L)

    /**
     * Every callback logs and then refreshes the session state. The error callback instead forces
     * PAUSED before it recovers or retries.
     */
    private fun attachListener() {
        player.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                logDebug("onIsPlayingChanged isPlaying=$isPlaying")
                // Real audio output ends the backoff sequence, so the next failure starts again at
                // the 1 s delay.
                if (isPlaying) {
                    retryAttempt = 0
                    retryJob?.cancel()
                    retryJob = null
                }
                refreshNativeSessionState()
            }

            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                logDebug("onMediaItemTransition reason=$reason mediaId=${mediaItem?.mediaId} uri=${mediaItem?.localConfiguration?.uri}")
                refreshNativeSessionState()
            }

            override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {
                logDebug("onMediaMetadataChanged title=${mediaMetadata.title} artist=${mediaMetadata.artist} artwork=${mediaMetadata.artworkUri}")
                refreshNativeSessionState()
            }

            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                logDebug("onPlayWhenReadyChanged playWhenReady=$playWhenReady reason=$reason")

                // True from any reason records play intent. False goes through
                // AudioFocusPolicy.shouldYield, which gets whether the reason was focus loss and
                // whether a native session is playing. When shouldYield declines, pendingPlay
                // keeps its value, so retries and the watchdog still treat the session as wanting
                // to play.
                if (playWhenReady) {
                    pendingPlay = true
                } else if (
                    AudioFocusPolicy.shouldYield(
                        playWhenReady,
                        reason == Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS,
                        isNativeSessionPlaying()
                    )
                ) {
                    pendingPlay = false
                    // Clear session persistence intent on focus loss
                    playbackSessionStore.setPendingPlay(false)
                    logDebug("Audio focus lost; clearing pending playback and yielding to the new media app")
                }
                refreshNativeSessionState()
            }

            override fun onPlaybackStateChanged(exoState: Int) {
                logDebug("onPlaybackStateChanged exoState=$exoState")
                // Reaching READY records the station as the last played one.
                // resolveAndroidAutoResumeStation later reads it back through persistedSlug.
                if (exoState == Player.STATE_READY) {
                    stationFromQueue?.slug?.let { playbackSessionStore.recordStation(it) }
                }
                refreshNativeSessionState()
            }

            override fun onPlaybackSuppressionReasonChanged(playbackSuppressionReason: Int) {
                logDebug("onPlaybackSuppressionReasonChanged suppression=$playbackSuppressionReason")
                refreshNativeSessionState()
            }

            override fun onPlayerErrorChanged(error: PlaybackException?) {
                if (error != null) {
                    // The errorCode and the state snapshot are logged together so that a failure
                    // can be matched to what the player was doing.
                    SentryLogcatAdapter.e("StateDrivenPlayer", "onPlayerErrorChanged code=${error.errorCode} message=${error.message} | ${describePlaybackState()}", error)
                    // PAUSED is forced first, so the session stops showing playing while ExoPlayer
                    // holds an error.
                    refreshNativeSessionState(forceState = PlaybackState.PAUSED)
                    playbackAnalytics.onPlayerError(error)
                    // BehindLiveWindow errors are reloaded at the live head. Every other error
                    // goes to the backoff retry, which itself does nothing unless Android Auto is
                    // connected and play is intended.
                    if (!handlePlayerErrorRecovery(error)) {
                        scheduleErrorRetry(error)
                    }
                }
            }

            // Does nothing while no native session exists, so late ExoPlayer events after a switch
            // to web playback cannot overwrite the web state. The order matters: the shared flow
            // is synced first, then the session State is rebuilt from it, then analytics gets a
            // snapshot.
            private fun refreshNativeSessionState(forceState: PlaybackState? = null) {
                if (!isNativeSessionActive()) return

                logDebug("refreshNativeSessionState forceState=$forceState")
                syncNativePlayerState(forceState)
                invalidateNativeState()
                playbackAnalytics.onPlayerSnapshot(player)
            }
        })
    }

    /**
     * Checks for a stall every 15 s. This matches the 15 s window in checkStall, so the 45 s
     * recovery threshold is reached on the third tick after the baseline.
     */
    private fun startHeartbeat() {
        // Stall watchdog tick
        scope.launch {
            while (true) {
                delay(15_000L)
                checkStall()
            }
        }
    }

    /**
     * Waits for the backoff delay and then reloads the same station. It runs only while Android
     * Auto is connected, play is intended and no other retry is waiting.
     */
    private fun scheduleNativeRetry(
        station: Station,
        reason: String
    ) {
        if (!androidAutoConnectionState.connected.value || !pendingPlay) {
            return
        }
        if (retryJob?.isActive == true) {
            return
        }

        // For example, retryAttempt 0 gives attempt 1 and waits 1000 ms, retryAttempt 1 gives
        // attempt 2 and waits 3000 ms, and retryAttempt 3 stays capped at 3 and waits 8000 ms on
        // every later failure.
        val attempt = (retryAttempt + 1).coerceAtMost(retryDelaysMs.size)
        retryAttempt = attempt
        val delayMs = retryDelaysMs[attempt - 1]
        // During the wait the head unit shows the station name and logo with the reconnecting text
        // in the artist line. Native playback is marked unconfirmed.
        playerState.value = playerState.value.copy(
            metadata = Metadata(
                title = station.name,
                artist = context.getString(R.string.reconnecting),
                artworkUrl = station.logoUrl
            ),
            playbackMode = PlaybackMode.NATIVE,
            nativePlaybackConfirmed = false
        )
        invalidateNativeState()
        logWarning("Scheduling native playback retry attempt=$attempt delayMs=$delayMs slug=${station.slug} reason=$reason")
        retryJob =
            scope.launch {
                delay(delayMs)
                // The retry checks its conditions again after the delay, because Android Auto may
                // have disconnected or the user may have paused in the meantime.
                retryNativePlayback(station = station, reason = reason, attempt = attempt)
            }
    }

    /**
     * Uses forceReload so the failed source is replaced even though the station is the same. It
     * also uses keepQueue so the head unit's queue does not change.
     */
    private suspend fun retryNativePlayback(
        station: Station,
        reason: String,
        attempt: Int
    ) {
        if (!androidAutoConnectionState.connected.value) {
            logDebug("Skipping retry because Android Auto is disconnected reason=$reason slug=${station.slug}")
            return
        }
        if (!pendingPlay) {
            logDebug("Skipping retry because session is not currently expected to keep playing reason=$reason slug=${station.slug}")
            return
        }
        logDebug("Retrying native playback attempt=$attempt reason=$reason slug=${station.slug}")
        prepareNativePlayback(station, forceReload = true, keepQueue = true)
    }

    /**
     * QueueNavigator picks the visible queue from the full catalog, the wanted queue and the
     * current station, matching stations by slug.
     */
    private fun selectQueueStations(
        station: Station?,
        queueForStation: List<Station>
    ): List<Station> =
        QueueNavigator.selectItems(stationRepository.stations, queueForStation, station) { it.slug }

    /**
     * Must run on the main thread because it drives ExoPlayer directly; prepareNativePlayback
     * switches to Main.immediate first. It loads or keeps the stream, applies the play intent,
     * updates the queue, writes the shared state, notifies analytics, starts now-playing polling
     * and publishes a new session state. It always returns true.
     */
    private fun applyNativePlayback(
        station: Station,
        playbackUrl: String,
        forceReload: Boolean,
        keepQueue: Boolean,
        browseContextId: String?
    ): Boolean {
        // Read once, so that the same intent reaches ExoPlayer, pendingPlay, the session store and
        // lastPlayTimestamp below.
        val shouldKeepPlaying = pendingPlay

        val mediaItem = buildMediaItem(station, playbackUrl)
        // An explicit browse context wins. Next comes the existing queue, when keepQueue is set
        // and it already holds the station. Otherwise the station's default related list is used.
        val queue = when {
            browseContextId != null -> stationRepository.relatedStations(station, browseContextId)
            keepQueue && queueStations.any { it.slug == station.slug } -> queueStations
            else -> stationRepository.relatedStations(station)
        }
        // For example, picking the station that is already loaded, with a media item, a URL and no
        // error, keeps the running stream and only changes playWhenReady. A different slug, a
        // missing URL or a pending error loads the new URL from scratch.
        val shouldReplaceMediaItem = if (forceReload) {
            true
        } else {
            stationFromQueue?.slug != station.slug ||
                player.currentMediaItem == null ||
                currentUrl == null ||
                player.playerError != null
        }
        logDebug("applyNativePlayback slug=${station.slug} forceReload=$forceReload shouldKeepPlaying=$shouldKeepPlaying shouldReplaceMediaItem=$shouldReplaceMediaItem previousSlug=${stationFromQueue?.slug}")
        StatsLog.log("applyNativePlayback slug=${station.slug} shouldKeepPlaying=$shouldKeepPlaying shouldReplaceMediaItem=$shouldReplaceMediaItem previousSlug=${stationFromQueue?.slug} exoState=${player.playbackState}")

        if (shouldReplaceMediaItem) {
            player.setMediaSource(createMediaSource(mediaItem, playbackUrl))
            player.prepare()
            currentUrl = playbackUrl
            logDebug("applyNativePlayback setMediaSource+prepare slug=${station.slug} mime=${mediaItem.localConfiguration?.mimeType} uri=${mediaItem.localConfiguration?.uri}")
            StatsLog.log("applyNativePlayback setMediaSource+prepare slug=${station.slug} mime=${mediaItem.localConfiguration?.mimeType}")
        }

        // Synchronize the actual playback state with our intent
        player.playWhenReady = shouldKeepPlaying
        pendingPlay = shouldKeepPlaying
        playbackSessionStore.setPendingPlay(shouldKeepPlaying)
        // Starts the pause clock when playback is not intended, so a later play can tell how long
        // the stream sat paused.
        lastPlayTimestamp = if (shouldKeepPlaying) null else SystemClock.elapsedRealtime()
        stationFromQueue = station
        // An explicit context replaces the stored one. keepQueue keeps the old context, and
        // otherwise the context is cleared together with the queue choice.
        currentBrowseContextId = browseContextId ?: if (keepQueue) currentBrowseContextId else null
        // A new or reloaded stream gets a fresh watchdog baseline, so time spent before the reload
        // never counts as a stall.
        resetStallWindow()

        // Lists are compared by slug, so the same stations in the same order keep the existing
        // queue.
        if (queue.map { it.slug } != queueStations.map { it.slug }) {
            replaceNativeQueue(queue)
        }

        // isPlaying is read right after prepare. Once audio starts, the listener's sync sets
        // nativePlaybackConfirmed from the then-current isPlaying.
        val state = playerState.value
        playerState.value = state.copy(
            metadata = Metadata(
                title = station.name,
                artist = station.description,
                artworkUrl = station.logoUrl
            ),
            currentStationSlug = station.slug,
            currentStationName = station.name,
            playbackMode = PlaybackMode.NATIVE,
            nativePlaybackConfirmed = player.isPlaying
        )

        Log.i("StateDrivenPlayer", "Selecting analytics source for native playback: ${station.slug}")
        StatsLog.log("Selecting analytics source for native playback slug=${station.slug}")
        playbackAnalytics.onSourceSelected(createPlaybackSource(station, playbackUrl, "live", station.contentType))
        startNowPlayingUpdates(station)

        // The shared flow is synced first, because buildNativeState and buildStateSignature read
        // it.
        syncNativePlayerState()
        invalidateNativeState()
        Log.i("StateDrivenPlayer", "applyNativePlayback complete slug=${station.slug} exoState=${player.playbackState} isPlaying=${player.isPlaying} playWhenReady=${player.playWhenReady}")
        StatsLog.log("applyNativePlayback complete slug=${station.slug} exoState=${player.playbackState} isPlaying=${player.isPlaying} playWhenReady=${player.playWhenReady}")
        return true
    }

    /**
     * Keeps a running poller for the same station. For a different station it also drops the old
     * song, so the previous station's title never sticks. The loop refreshes every 30 s while the
     * station stays current, and only while playWhenReady is set.
     */
    private fun startNowPlayingUpdates(station: Station) {
        if (nowPlayingJob?.isActive == true && nowPlaying?.stationId == station.id) {
            return
        }
        nowPlayingJob?.cancel()
        if (nowPlaying?.stationId != station.id) {
            nowPlaying = null
        }
        nowPlayingJob = scope.launch {
            refreshNowPlaying(station)
            // Poll while the station stays current
            while (stationFromQueue?.id == station.id) {
                delay(30_000L)
                val current = stationFromQueue
                if (current != null && current.id == station.id && player.playWhenReady) {
                    refreshNowPlaying(station)
                }
            }
        }
    }

    /**
     * The browse context comes from the item's metadata extras first, and otherwise from the
     * variant that StationRepository parses out of the media id.
     */
    private fun browseContextIdFor(mediaItem: MediaItem): String? =
        mediaItem.mediaMetadata.extras?.getString("pl.wp.android.openfm.extra.BROWSE_CONTEXT_ID")
            ?: StationRepository.parseVariant(mediaItem.mediaId)

    /**
     * Parking passes false, so the last song stays available when the same station is restored.
     */
    private fun stopNowPlayingUpdates(clearSong: Boolean) {
        nowPlayingJob?.cancel()
        nowPlayingJob = null
        if (clearSong) {
            nowPlaying = null
        }
    }

    /**
     * Timeline and queue navigation commands are offered only while Android Auto is connected. A
     * phone session therefore sees a single item with next and previous, and those commands turn
     * into PlaybackCommand emissions.
     */
    private fun buildAvailableCommands(): Player.Commands {
        val builder = Player.Commands.Builder()
        builder.add(Player.COMMAND_PLAY_PAUSE)
        builder.add(Player.COMMAND_SET_MEDIA_ITEM)
        builder.add(Player.COMMAND_GET_CURRENT_MEDIA_ITEM)
        builder.add(Player.COMMAND_GET_METADATA)
        builder.add(Player.COMMAND_PREPARE)
        builder.add(Player.COMMAND_SEEK_TO_NEXT)
        builder.add(Player.COMMAND_SEEK_TO_PREVIOUS)
        builder.add(Player.COMMAND_STOP)
        // Without it, SimpleBasePlayer.release() skips handleRelease and the ExoPlayer stays alive.
        builder.add(Player.COMMAND_RELEASE)
        if (androidAutoConnectionState.connected.value) {
            builder.add(Player.COMMAND_GET_TIMELINE)
            builder.add(Player.COMMAND_SEEK_TO_MEDIA_ITEM)
            builder.add(Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM)
            builder.add(Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM)
        }
        return builder.build()
    }

    /**
     * A null context or an unchanged one leaves the queue as it is. A new context loads its
     * related stations, and the queue is replaced only when the slug order differs.
     */
    private fun updateBrowseContext(station: Station, browseContextId: String?) {
        if (browseContextId != null && browseContextId != currentBrowseContextId) {
            currentBrowseContextId = browseContextId
            val queue = stationRepository.relatedStations(station, browseContextId)
            if (queue.map { it.slug } != queueStations.map { it.slug }) {
                replaceNativeQueue(queue)
            }
        }
    }

    /**
     * Title, artist and album go through the display helpers, so blank values and station-name
     * duplicates are handled in one place. A heart rating is attached only when a current station
     * is known.
     */
    private fun buildMediaMetadata(metadata: Metadata, stationName: String?): MediaMetadata =
        MediaMetadata.Builder()
            .setTitle(displayTitle(metadata, stationName))
            .setArtist(displayArtist(metadata, stationName))
            .setAlbumTitle(displayAlbum(metadata, stationName))
            .setArtworkUri(metadata.artworkUrl?.let { Uri.parse(it) })
            .setIsPlayable(true)
            .setIsBrowsable(false)
            .setMediaType(MediaMetadata.MEDIA_TYPE_RADIO_STATION)
            .setUserRating(
                if (playerState.value.currentStationSlug != null) {
                    HeartRating(playerState.value.isCurrentStationFavorite)
                } else {
                    null
                }
            )
            .build()

    /**
     * Maps ExoPlayer's status to the app's PlaybackState. For example, buffering with
     * playWhenReady reads as PLAYING, so the UI does not flicker during rebuffering. An error
     * reads as PAUSED even while a retry is pending. Nothing loaded and no station reads as NONE.
     * The mode is NATIVE only when a station is loaded and Android Auto is connected.
     */
    private fun syncNativePlayerState(forceState: PlaybackState? = null) {
        val station = stationFromQueue
        val metadata = buildMetadataForStation(station)
        val state = playerState.value
        val aaConnected = androidAutoConnectionState.connected.value

        playerState.value = state.copy(
            playbackState = forceState ?: when {
                player.playerError != null -> PlaybackState.PAUSED
                player.isPlaying -> PlaybackState.PLAYING
                player.playWhenReady && player.playbackState == Player.STATE_BUFFERING -> {
                    PlaybackState.PLAYING
                }

                player.currentMediaItem == null && station == null -> PlaybackState.NONE
                else -> PlaybackState.PAUSED
            },
            metadata = metadata,
            currentStationSlug = station?.slug ?: playerState.value.currentStationSlug,
            currentStationName = station?.name ?: playerState.value.currentStationName,
            playbackMode = if (station != null && aaConnected) {
                PlaybackMode.NATIVE
            } else {
                PlaybackMode.WEB
            },
            nativePlaybackConfirmed = station != null && androidAutoConnectionState.connected.value && player.isPlaying
        )
        val newState = playerState.value
        Log.i(
            "StateDrivenPlayer",
            "syncNativePlayerState forceState=$forceState station=${station?.slug} resultPlaybackState=${newState.playbackState} mode=${newState.playbackMode} nativeConfirmed=${newState.nativePlaybackConfirmed} exoState=${player.playbackState} isPlaying=${player.isPlaying} playWhenReady=${player.playWhenReady}"
        )
    }

    /**
     * The media id uses the same station_ prefix as buildStationItem and buildNativeState, so
     * ExoPlayer items and session timeline entries can be matched by id.
     */
    private fun buildMediaItem(station: Station, playbackUrl: String): MediaItem =
        MediaItem.Builder()
            .setMediaId("station_${station.slug}")
            .setUri(playbackUrl)
            .setMimeType(mimeTypeForUrl(playbackUrl))
            .setLiveConfiguration(liveConfiguration)
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(station.name)
                    .setArtist(station.description)
                    .setArtworkUri(station.logoUrl?.let { Uri.parse(it) })
                    .setIsPlayable(true)
                    .setIsBrowsable(false)
                    .setMediaType(MediaMetadata.MEDIA_TYPE_RADIO_STATION)
                    .setUserRating(HeartRating(playerState.value.isCurrentStationFavorite))
                    .build()
            )
            .build()

    /**
     * Only URLs that mimeTypeForUrl maps to the HLS playlist MIME type use the HLS factory. Every
     * other URL, including one with an unknown type, uses the progressive factory.
     */
    private fun createMediaSource(
        mediaItem: MediaItem,
        playbackUrl: String
    ): MediaSource {
        return if (mimeTypeForUrl(playbackUrl) == "application/x-mpegURL") {
            hlsFactory.createMediaSource(mediaItem)
        } else {
            progressiveFactory.createMediaSource(mediaItem)
        }
    }

    /**
     * Arguments are passed by position in the order AndroidAutoPlaybackSource expects, with the
     * station id turned into a string.
     */
    private fun createPlaybackSource(
        station: Station,
        playbackUrl: String,
        sourceType: String,
        recordingContentType: String?
    ): AndroidAutoPlaybackSource =
        AndroidAutoPlaybackSource(
            station.id.toString(),
            station.slug,
            station.name,
            station.description,
            station.logoUrl,
            playbackUrl,
            sourceType,
            recordingContentType
        )

    /**
     * Builds the session view of native playback. The queue falls back to the current station
     * alone, and a placeholder live item is used when there is no station at all. Positions are
     * unset and seek increments are zero because the streams are live. playWhenReady reflects the
     * intent rather than ExoPlayer.
     */
    private fun buildNativeState(): State {
        val station = stationFromQueue
        val queue = selectQueueStations(station, queueStations.ifEmpty { listOfNotNull(station) })
        // For example, queue [a, b, c] with current station b gives index 1. A station missing
        // from the queue, or no station, gives -1, which becomes 0.
        val currentIndex = queue.indexOfFirst { it.slug == station?.slug }.takeIf { it >= 0 } ?: 0
        val metadata = buildMetadataForStation(station)
        val timeline = if (queue.isNotEmpty()) {
            val queueMediaIds = queue.map { "station_${it.slug}" }
            val sessionMediaIds = sessionItems.map { it.mediaItem.mediaId }
            // The timeline is rebuilt only when the media ids differ. Otherwise the same Timeline
            // instance is returned, which getPlaceholderState depends on.
            if (QueueNavigator.isMediaIdsChanged(sessionMediaIds, queueMediaIds, sessionTimeline.windowCount)) {
                replaceNativeSessionTimeline(queue)
            }
            sessionTimeline
        } else {
            // Reached only when there is neither a queue nor a current station. The session then
            // still gets one playable, non-seekable live entry under a fixed id.
            val placeholderMetadata = MediaMetadata.Builder()
                .setTitle("Sample Radio")
                .setIsPlayable(true)
                .setIsBrowsable(false)
                .setMediaType(MediaMetadata.MEDIA_TYPE_RADIO_STATION)
                .build()
            buildTimeline(
                listOf(
                    MediaItemData.Builder("open_fm_live")
                        .setMediaItem(
                            MediaItem.Builder()
                                .setMediaId("open_fm_live")
                                .setLiveConfiguration(liveConfiguration)
                                .setMediaMetadata(placeholderMetadata)
                                .build()
                        )
                        .setMediaMetadata(placeholderMetadata)
                        .setLiveConfiguration(liveConfiguration)
                        .setIsDynamic(true)
                        .setIsSeekable(false)
                        .setDurationUs(C.TIME_UNSET)
                        .build()
                )
            )
        }
        // During URL resolution, retries and recovery, the session keeps showing play as requested
        // even though ExoPlayer is not yet playing.
        val playWhenReady = hasPendingPlayback()
        val playbackState = nativePlaybackState()
        return State.Builder()
            .setPlaybackState(playbackState)
            .setAvailableCommands(buildAvailableCommands())
            .setPlayWhenReady(playWhenReady, Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST)
            .setSeekBackIncrementMs(0L)
            .setSeekForwardIncrementMs(0L)
            .setContentPositionMs(unsetPositionSupplier)
            .setContentBufferedPositionMs(unsetPositionSupplier)
            .setTotalBufferedDurationMs(PositionSupplier.ZERO)
            .setCurrentMediaItemIndex(currentIndex)
            .setPlaylist(timeline, Tracks.EMPTY, metadata?.let { buildMediaMetadata(it, station?.name) })
            .build()
    }

    /**
     * Reduces the inputs of buildNativeState to comparable values. invalidateNativeState skips
     * invalidateState when two consecutive signatures are equal. The signature has to recompute
     * the same queue and index rules as buildNativeState to stay in step with it.
     */
    private fun buildStateSignature(): NativeStateSignature {
        val station = stationFromQueue
        val queue = selectQueueStations(station, queueStations.ifEmpty { listOfNotNull(station) })
        val currentIndex = queue.indexOfFirst { it.slug == station?.slug }.takeIf { it >= 0 } ?: 0
        val metadata = buildMetadataForStation(station)
        return NativeStateSignature(
            station?.slug,
            queue.map { it.slug },
            currentIndex,
            hasPendingPlayback(),
            nativePlaybackState(),
            playerState.value.isCurrentStationFavorite,
            metadata?.title,
            metadata?.artist,
            metadata?.album,
            metadata?.artworkUrl
        )
    }

    /**
     * Without explicit metadata, an entry shows the station's name, description and logo. Every
     * entry is live, non-seekable and of unset duration.
     */
    private fun buildStationItem(station: Station, metadata: Metadata? = null): MediaItemData {
        val mediaId = "station_${station.slug}"
        val mediaMetadata = buildMediaMetadata(
            metadata ?: Metadata(title = station.name, artist = station.description, artworkUrl = station.logoUrl),
            station.name
        )
        return MediaItemData.Builder(mediaId)
            .setMediaItem(
                MediaItem.Builder()
                    .setMediaId(mediaId)
                    .setLiveConfiguration(liveConfiguration)
                    .setMediaMetadata(mediaMetadata)
                    .build()
            )
            .setMediaMetadata(mediaMetadata)
            .setLiveConfiguration(liveConfiguration)
            .setIsDynamic(true)
            .setIsSeekable(false)
            .setDurationUs(C.TIME_UNSET)
            .build()
    }

    /**
     * An empty list gives Timeline.EMPTY. Otherwise a throwaway State lets SimpleBasePlayer turn
     * the playlist into a Timeline.
     */
    private fun buildTimeline(items: List<MediaItemData>): Timeline {
        if (items.isEmpty()) {
            return Timeline.EMPTY
        }
        return State.Builder().setPlaylist(items).build().timeline
    }

    /**
     * Always READY with exactly one item, because the phone-side player owns real buffering.
     * playWhenReady is true only while the shared state is PLAYING. Without a station, the media
     * id and title fall back to fixed values, and while no station name is known a fixed artist
     * text is shown.
     */
    private fun buildWebState(): State {
        val state = playerState.value
        val mediaId = state.currentStationSlug?.let { "station_$it" } ?: "open_fm_current"
        val mediaMetadata = buildMediaMetadata(
            state.metadata ?: Metadata(
                title = state.currentStationName ?: "Sample.Radio",
                artist = if (state.currentStationName != null) null else "\u0141adowanie..."
            ),
            state.currentStationName
        )
        return State.Builder()
            .setPlaybackState(Player.STATE_READY)
            .setAvailableCommands(buildAvailableCommands())
            .setPlayWhenReady(state.playbackState == PlaybackState.PLAYING, Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST)
            .setContentPositionMs(unsetPositionSupplier)
            .setContentBufferedPositionMs(unsetPositionSupplier)
            .setTotalBufferedDurationMs(PositionSupplier.ZERO)
            .setCurrentMediaItemIndex(0)
            .setPlaylist(
                listOf(
                    MediaItemData.Builder(mediaId)
                        .setMediaItem(
                            MediaItem.Builder()
                                .setMediaId(mediaId)
                                .setLiveConfiguration(liveConfiguration)
                                .setMediaMetadata(mediaMetadata)
                                .build()
                        )
                        .setMediaMetadata(mediaMetadata)
                        .setLiveConfiguration(liveConfiguration)
                        .setIsDynamic(true)
                        .setIsSeekable(false)
                        .setDurationUs(C.TIME_UNSET)
                        .build()
                )
            )
            .build()
    }

    /**
     * A full reset of native playback. ExoPlayer is stopped and emptied, the queue, intent, retry,
     * recovery and now-playing state are dropped, and the cached session state is cleared so the
     * next getState rebuilds it.
     */
    private fun clearNativePlaybackInternals() {
        Log.i("StateDrivenPlayer", "clearNativePlaybackInternals slug=${stationFromQueue?.slug} playbackUrlPresent=${currentUrl != null} exoState=${player.playbackState}")
        StatsLog.log("clearNativePlaybackInternals slug=${stationFromQueue?.slug} playbackUrlPresent=${currentUrl != null} exoState=${player.playbackState}")
        playbackAnalytics.onPlaybackReleased()
        player.pause()
        player.stop()
        player.clearMediaItems()
        stationFromQueue = null
        currentUrl = null
        queueStations = emptyList()
        currentBrowseContextId = null
        sessionItems = emptyList()
        sessionTimeline = Timeline.EMPTY
        pendingPlay = false
        playbackSessionStore.setPendingPlay(false)
        // Any prepare still resolving a URL finds a newer generation and drops its result instead
        // of reloading the cleared player.
        generation.incrementAndGet()
        retryJob?.cancel()
        retryJob = null
        retryAttempt = 0
        recoveryInFlight = false
        prepInFlight = false
        lastPlayTimestamp = null
        stopNowPlayingUpdates(clearSong = true)
        currentSessionState = null
        stateSignature = null
        resetStallWindow()
    }

    /**
     * Any one of these signals counts. The mode check keeps the session treated as native while
     * the shared state still says NATIVE, even after ExoPlayer has been emptied.
     */
    private fun isNativeSessionActive(): Boolean =
        stationFromQueue != null ||
            currentUrl != null ||
            player.currentMediaItem != null ||
            playerState.value.playbackMode == PlaybackMode.NATIVE

    private fun hasMetadata(metadata: MediaMetadata): Boolean =
        metadata.title != null ||
            metadata.artist != null ||
            metadata.albumTitle != null ||
            metadata.artworkUri != null

    private fun isNativePlayerReady(): Boolean =
        AudioFocusPolicy.hasPreparedNativePlayback(
            stationFromQueue != null,
            currentUrl != null,
            player.currentMediaItem != null
        )

    /**
     * Only the shared mode and a loaded station are checked, not ExoPlayer. A paused native
     * session therefore also counts here.
     */
    private fun isNativeSessionPlaying(): Boolean =
        playerState.value.playbackMode == PlaybackMode.NATIVE && stationFromQueue != null

    /**
     * Decides which State getState returns. Without Android Auto, even a prepared ExoPlayer yields
     * the web state.
     */
    private fun isNativeModeActive(): Boolean =
        androidAutoConnectionState.connected.value && isNativePlayerReady()

    /**
     * Every debug line carries the full describePlaybackState snapshot.
     */
    private fun logDebug(message: String) {
        Log.i("StateDrivenPlayer", "$message | ${describePlaybackState()}")
    }

    private fun logWarning(message: String) {
        SentryLogcatAdapter.w("StateDrivenPlayer", "$message | ${describePlaybackState()}")
    }

    /**
     * Sets a new baseline and clears the logged window, so the next stall is measured from this
     * moment.
     */
    private fun resetStallWindowTo(position: Long, now: Long) {
        positionHint = position
        lastProgressAt = now
        lastStallWindow = -1L
    }

    /**
     * Walks the cause chain, because ExoPlayer wraps BehindLiveWindowException inside the
     * PlaybackException. A return value of true means the error was handled or is already being
     * handled, so the caller skips the backoff retry. Without a station or with Android Auto
     * disconnected it returns false.
     */
    private fun handlePlayerErrorRecovery(error: PlaybackException): Boolean {
        val station = stationFromQueue ?: return false
        if (!androidAutoConnectionState.connected.value) {
            SentryLogcatAdapter.w("StateDrivenPlayer", "Skipping BehindLiveWindow recovery because Android Auto is disconnected slug=${station.slug}")
            return false
        }

        var cause: Throwable? = error
        while (cause != null) {
            if (cause is BehindLiveWindowException) {
                if (recoveryInFlight) {
                    Log.i("StateDrivenPlayer", "BehindLiveWindow recovery already in flight for slug=${station.slug}")
                    return true
                }

                recoverFromStall(
                    station = station,
                    reason = "behind_live_window",
                    message = "Recovering from BehindLiveWindowException by re-preparing live head slug=${station.slug}"
                )
                return true
            }
            cause = cause.cause
        }

        return false
    }

    /**
     * Treats 45 s without position progress as a stall. For example, with the baseline at 120000
     * ms taken at time t and the position still within 500 ms of it, the ticks at t+15 s and t+30
     * s log a warning each and the tick at t+45 s reloads the live head.
     */
    private fun checkStall() {
        val station = stationFromQueue
        if (station == null) {
            resetStallWindow()
            return
        }

        if (!androidAutoConnectionState.connected.value || !isNativeSessionPlaying()) {
            resetStallWindow()
            return
        }

        // No check runs while a prepare or a recovery is reloading the stream, and the baseline is
        // left untouched.
        if (prepInFlight || recoveryInFlight) {
            return
        }

        val now = SystemClock.elapsedRealtime()
        // An unset or negative position is counted as 0.
        val position = player.currentPosition.takeIf { it != C.TIME_UNSET && it >= 0L } ?: 0L
        // A playing stream refreshes the baseline, so only time spent not playing can add up to a
        // stall.
        if (player.isPlaying) {
            resetStallWindowTo(position, now)
            return
        }
        // A stall is counted only while play is intended, nothing suppresses playback, the phone
        // UI is not visible, and ExoPlayer is buffering or ready. Any other situation just moves
        // the baseline.
        if (hasPendingPlayback() &&
            player.playbackSuppressionReason == Player.PLAYBACK_SUPPRESSION_REASON_NONE &&
            !phoneUiPlaybackSyncState.visible.value &&
            (player.playbackState == Player.STATE_BUFFERING || player.playbackState == Player.STATE_READY)
        ) {
            // A move of 500 ms or more counts as progress. The first tick after a reset only
            // records a baseline.
            if (positionHint == C.TIME_UNSET || abs(position - positionHint) >= 500L) {
                resetStallWindowTo(position, now)
                return
            }

            if (lastProgressAt == 0L) {
                resetStallWindowTo(position, now)
                return
            }

            val stalledForMs = now - lastProgressAt
            // Integer division groups the stall time into 15 s windows, so 16000 ms falls in
            // window 1 and 31000 ms in window 2, and each window logs once.
            val windowIndex = stalledForMs / 15_000L
            if (windowIndex > lastStallWindow) {
                lastStallWindow = windowIndex
                logWarning("Native playback stall watchdog observed no progress stalledForMs=$stalledForMs")
            }
            if (stalledForMs >= 45_000L) {
                recoverFromStall(
                    station = station,
                    reason = "stall_watchdog",
                    message = "Recovering native playback after stall slug=${station.slug} stalledForMs=$stalledForMs exoState=${player.playbackState} playWhenReady=${player.playWhenReady}"
                )
            }
        } else {
            resetStallWindowTo(position, now)
        }
    }

    /**
     * Used when play is pressed while Android Auto is connected but nothing is prepared. It loads
     * the catalog if needed, picks a resume station and prepares it. The caller then calls
     * player.play.
     */
    private suspend fun resumeNativePlaybackForAndroidAuto(): Boolean {
        val aaConnected = androidAutoConnectionState.connected.value
        Log.i(
            "StateDrivenPlayer",
            "maybeResumeNativePlaybackForAndroidAuto aaConnected=$aaConnected nativeMode=${isNativeModeActive()} currentSlug=${playerState.value.currentStationSlug}"
        )
        if (!androidAutoConnectionState.connected.value || isNativeModeActive()) return false

        // With an empty catalog, a refresh is tried first. If that refresh fails, the resume is
        // given up.
        if (!stationRepository.hasStations() && !stationRepository.refreshCatalog()) return false

        val station = resolveAndroidAutoResumeStation() ?: return false

        Log.i("StateDrivenPlayer", "Resolved Android Auto resume station: ${station.slug}")

        val prepared = prepareNativePlayback(station)
        if (!prepared) {
            SentryLogcatAdapter.w("StateDrivenPlayer", "Failed to prepare native resume station: ${station.slug}")
            return false
        }

        // The favorite flag is fetched again here, because the resumed station may differ from
        // what the shared state last showed.
        playerState.value = playerState.value.copy(
            currentStationSlug = station.slug,
            currentStationName = station.name,
            isCurrentStationFavorite = stationRepository.isFavorite(station),
            playbackMode = PlaybackMode.NATIVE,
            nativePlaybackConfirmed = player.isPlaying
        )

        return true
    }

    /**
     * A one-line snapshot of the station, the connection, the phone UI, the ExoPlayer state, the
     * flags, the queue size and any error. Every logDebug and logWarning appends it.
     */
    private fun describePlaybackState(): String {
        val error = player.playerError
        return buildString {
            append("slug=")
            append(stationFromQueue?.slug)
            append(" aaConnected=")
            append(androidAutoConnectionState.connected.value)
            append(" phoneUiVisible=")
            append(phoneUiPlaybackSyncState.visible.value)
            append(" exoState=")
            append(player.playbackState)
            append(" playWhenReady=")
            append(player.playWhenReady)
            append(" isPlaying=")
            append(player.isPlaying)
            append(" suppression=")
            append(player.playbackSuppressionReason)
            append(" currentPosition=")
            append(player.currentPosition)
            append(" bufferedPosition=")
            append(player.bufferedPosition)
            append(" totalBufferedDuration=")
            append(player.totalBufferedDuration)
            append(" mediaId=")
            append(player.currentMediaItem?.mediaId)
            append(" pendingPlay=")
            append(pendingPlay)
            append(" prepInFlight=")
            append(prepInFlight)
            append(" recoveryInFlight=")
            append(recoveryInFlight)
            append(" queueSize=")
            append(queueStations.size)
            append(" nativeUrlPresent=")
            append(currentUrl != null)
            append(" errorCode=")
            append(error?.errorCode)
            append(" errorMessage=")
            append(error?.message)
        }
    }

    /**
     * Returns false only when no station can be resolved, including through the playing-station
     * fallback, or when the prepare itself fails.
     */
    private suspend fun prepareNativePlaybackForMediaItem(mediaItem: MediaItem): Boolean {
        val station = resolveStationForMediaItem(mediaItem) ?: return false
        return prepareNativePlayback(station, browseContextId = browseContextIdFor(mediaItem))
    }

    /**
     * Reloads the given station at the live head. It does nothing while Android Auto is
     * disconnected, while another recovery runs or while play is not intended. A failed prepare
     * leads to a backoff retry once the recovery flag is cleared.
     */
    private fun recoverFromStall(
        station: Station,
        reason: String,
        message: String
    ) {
        if (!androidAutoConnectionState.connected.value) {
            SentryLogcatAdapter.w("StateDrivenPlayer", "Skipping native playback recovery reason=$reason because Android Auto is disconnected slug=${station.slug}")
            return
        }

        if (recoveryInFlight) {
            Log.i("StateDrivenPlayer", "Skipping native playback recovery reason=$reason because another recovery is in flight slug=${station.slug}")
            return
        }

        if (!pendingPlay) {
            logDebug("Skipping native playback recovery reason=$reason because session is not expected to keep playing slug=${station.slug}")
            return
        }

        // Set before launching, so a second trigger in the same main-thread turn already sees it
        // and returns.
        recoveryInFlight = true
        resetStallWindow()
        logWarning("$message shouldResume=$pendingPlay reason=$reason")
        scope.launch {
            var fallbackNeeded = false
            try {
                val recovered = prepareNativePlayback(
                    station = station,
                    forceReload = true,
                    keepQueue = true
                )
                if (!recovered) {
                    logWarning("Native playback recovery failed reason=$reason slug=${station.slug}")
                    fallbackNeeded = true
                    return@launch
                }

                // The user may have paused while the URL was resolving. The reloaded stream is
                // then held paused, and the session shows PAUSED.
                if (!pendingPlay) {
                    player.pause()
                    syncNativePlayerState(PlaybackState.PAUSED)
                    invalidateNativeState()
                }

                logDebug("Native playback recovery finished reason=$reason slug=${station.slug} recovered=$recovered")
            } catch (e: Throwable) {
                SentryLogcatAdapter.e("StateDrivenPlayer", "Native playback recovery crashed reason=$reason slug=${station.slug} | ${describePlaybackState()}", e)
            } finally {
                // Cleared on every exit, including a failed or crashed prepare, so later errors
                // and watchdog ticks can start a new recovery.
                recoveryInFlight = false
                if (fallbackNeeded) {
                    scheduleNativeRetry(station, "stream_url_prepare_failed")
                }
            }
        }
    }

    /**
     * Rebuilds the native State on every call, but only invalidates the session when the signature
     * changed or no native state was cached before. For example, a now-playing refresh that
     * returns the same song yields an equal signature and no session update.
     */
    private fun invalidateNativeState() {
        webSessionState = null
        val newState = buildNativeState()
        val signature = buildStateSignature()
        // A missing cached state always counts as a change, even when the signature matches, so
        // the first native state after a web phase is always published.
        val changed = !(currentSessionState != null && stateSignature == signature)
        val oldTimeline = currentSessionState?.timeline
        currentSessionState = newState
        stateSignature = signature
        if (changed) {
            val timelineChanged = oldTimeline != null && oldTimeline != newState.timeline
            val newTimeline = newState.timeline
            Log.i(
                "StateDrivenPlayer",
                "invalidateNativeState timelineChanged=$timelineChanged sameTimelineInstance=${oldTimeline === newTimeline} queueSize=${newTimeline.windowCount}"
            )
            invalidateState()
        }
    }

    /**
     * A cancelled poller is stopped by rethrowing CancellationException. Any other failure is
     * logged and skips this round. A result that arrives after the station changed is dropped. A
     * null song clears the song, so the metadata falls back to the station's own fields.
     */
    private suspend fun refreshNowPlaying(station: Station) {
        val song =
            try {
                nowPlayingRepository.currentSong(station.id)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SentryLogcatAdapter.w("StateDrivenPlayer", "Now playing fetch failed slug=${station.slug}", e)
                return
            }
        val current = stationFromQueue
        if (current == null || current.id != station.id) return

        val stationSong = song?.let { StationSong(station.id, it) }
        // StationSong is a data class, so the same station and the same song compare equal and
        // cause no state churn.
        if (stationSong == nowPlaying) {
            return
        }

        nowPlaying = stationSong
        Log.i("StateDrivenPlayer", "Now playing slug=${station.slug} title=${song?.title} artist=${song?.artist}")
        syncNativePlayerState()
        invalidateNativeState()
    }

    /**
     * Drops the native cache and signature, so a later return to native mode publishes a fresh
     * state.
     */
    private fun invalidateWebState() {
        currentSessionState = null
        stateSignature = null
        webSessionState = buildWebState()
        invalidateState()
    }

    /**
     * Only swaps the list. The matching session timeline is rebuilt in buildNativeState, when its
     * media ids no longer match.
     */
    private fun replaceNativeQueue(queue: List<Station>) {
        val oldSize = queueStations.size
        val newSize = queue.size
        val firstSlug = queue.firstOrNull()?.slug
        val lastSlug = queue.lastOrNull()?.slug
        Log.i("StateDrivenPlayer", "replaceNativeQueue oldSize=$oldSize newSize=$newSize first=$firstSlug last=$lastSlug")
        queueStations = queue
    }

    /**
     * Builds one live entry per station, in queue order.
     */
    private fun replaceNativeSessionTimeline(queue: List<Station>) {
        val oldSize = sessionItems.size
        val newSize = queue.size
        val firstSlug = queue.firstOrNull()?.slug
        val lastSlug = queue.lastOrNull()?.slug
        Log.i("StateDrivenPlayer", "replaceNativeSessionTimeline oldSize=$oldSize newSize=$newSize first=$firstSlug last=$lastSlug")
        val items = queue.map { buildStationItem(it) }
        sessionItems = items
        sessionTimeline = buildTimeline(items)
    }

    private fun resetStallWindow() {
        positionHint = C.TIME_UNSET
        lastProgressAt = 0L
        lastStallWindow = -1L
    }

    /**
     * The artist comes from the metadata artist, normalized against the station name, and falls back to
     * the album name.
     */
    private fun displayArtist(metadata: Metadata, stationName: String?): String? {
        val name = stationName?.trim()?.takeUnless { it.isBlank() }
        val artist = metadata.artist?.trim()?.takeUnless { it.isBlank() }?.let { normalizeArtist(it, name) }
        val album = metadata.album?.trim()?.takeUnless { it.isBlank() }
        // Blank values count as missing. For example, an artist of only spaces with the album
        // "Hits" gives "Hits", and with no album either the result is null.
        return artist ?: album
    }

    /**
     * The station name does not affect the album line.
     */
    private fun displayAlbum(metadata: Metadata, stationName: String?): String? =
        metadata.album?.trim()?.takeUnless { it.isBlank() }

    /**
     * For example, station "Rock" with title "Song" gives "Rock - Song". A title equal to the
     * station name, ignoring case, gives just "Rock". Without both, the fixed fallback name is
     * used.
     */
    private fun displayTitle(metadata: Metadata, stationName: String?): String {
        val name = stationName?.trim()?.takeUnless { it.isBlank() }
        val title = metadata.title?.trim()?.takeUnless { it.isBlank() }
        if (name != null && title != null && !title.equals(name, ignoreCase = true)) {
            return "$name - $title"
        }
        return name ?: title ?: "Sample.Radio"
    }

    private fun hasPendingPlayback(): Boolean = pendingPlay

    /**
     * Maps the state for the session. An error or an idle player with play intended reads as
     * BUFFERING, so the head unit shows loading while a retry or recovery is pending. Without
     * intent, an error or an idle player reads as IDLE.
     */
    private fun nativePlaybackState(): Int {
        if (!isNativeSessionActive()) {
            return Player.STATE_IDLE
        }
        if (player.playerError != null && pendingPlay) {
            return Player.STATE_BUFFERING
        }
        if (player.playerError != null) {
            return Player.STATE_IDLE
        }
        if (prepInFlight) {
            return Player.STATE_BUFFERING
        }
        return when (player.playbackState) {
            Player.STATE_IDLE -> if (hasPendingPlayback()) Player.STATE_BUFFERING else Player.STATE_IDLE
            Player.STATE_BUFFERING -> Player.STATE_BUFFERING
            Player.STATE_READY -> Player.STATE_READY
            Player.STATE_ENDED -> Player.STATE_ENDED
            else -> Player.STATE_READY
        }
    }

    /**
     * Priority order: the fetched song for the current station, with the station name as album;
     * then ExoPlayer's media metadata, which starts from the item built in buildMediaItem; then
     * the station's own fields. With no station and empty metadata the result is null.
     */
    private fun buildMetadataForStation(station: Station?): Metadata? {
        val metadata = player.mediaMetadata

        if (station == null && !hasMetadata(metadata)) {
            return null
        }

        // A song is used only when it belongs to the station passed in.
        val song = nowPlaying?.takeIf { station != null && it.stationId == station.id }?.song
        if (station != null && song != null) {
            return Metadata(
                title = song.title,
                artist = song.artist,
                album = station.name,
                artworkUrl = metadata.artworkUri?.toString() ?: station.logoUrl
            )
        }

        return Metadata(
            title = metadata.title?.toString() ?: station?.name,
            artist = metadata.artist?.toString() ?: station?.description,
            album = metadata.albumTitle?.toString(),
            artworkUrl = metadata.artworkUri?.toString() ?: station?.logoUrl
        )
    }

    /**
     * Resolution order: the slug parsed from the media id, then an exact stream URL match in the
     * catalog, then the currently loaded station. The last step may also be null, and it is logged
     * as a warning.
     */
    private fun resolveStationForMediaItem(item: MediaItem): Station? {
        // Resolve by the station slug encoded in the media id
        StationRepository.parseMediaIdSlug(item.mediaId)?.let {
            stationRepository.findStationBySlug(it)?.let { s -> return s }
        }

        // Resolve by stream URL
        val uri = item.localConfiguration?.uri?.toString()
        if (!uri.isNullOrBlank()) {
            stationRepository.stations.firstOrNull { it.streamUrl == uri }?.let { return it }
        }

        // Last resort: the currently playing station
        val fallback = stationFromQueue
        StatsLog.logWarning(
            "resolveStationForMediaItem falls back to the playing station mediaId=${item.mediaId} uriPresent=${!uri.isNullOrBlank()} fallbackSlug=${fallback?.slug} catalogLoaded=${stationRepository.hasStations()} stations=${stationRepository.stations.size}"
        )
        return fallback
    }

    /**
     * Candidates are tried in order: the shared current slug, the persisted slug, then a fixed
     * default slug. The first one found in the catalog wins, otherwise the first catalog station
     * is used, and the result is null only for an empty catalog.
     */
    private fun resolveAndroidAutoResumeStation(): Station? =
        listOfNotNull(playerState.value.currentStationSlug, playbackSessionStore.persistedSlug(), "radio-eska")
            .asSequence()
            .mapNotNull(stationRepository::findStationBySlug)
            .firstOrNull()
            ?: stationRepository.stations.firstOrNull()

    /**
     * Without a loaded station there is nothing to retry. The reason carries the error code into
     * the logs.
     */
    private fun scheduleErrorRetry(error: PlaybackException) {
        val station = stationFromQueue ?: return

        scheduleNativeRetry(station, "player_error_${error.errorCode}")
    }

    /**
     * Switches the session to the web state. With reset the playback state becomes NONE, otherwise
     * it is kept. When native state exists, the station is captured before clearing, so its name,
     * description and logo can fill in missing metadata.
     */
    fun useWebPlayback(reset: Boolean) {
        Log.i("StateDrivenPlayer", "useWebPlayback reset=$reset hasAnyNativeState=${isNativeSessionActive()} currentSlug=${stationFromQueue?.slug}")
        if (!isNativeSessionActive()) {
            playbackAnalytics.onPlaybackReleased()
            playerState.value = playerState.value.copy(
                playbackState = if (reset) PlaybackState.NONE else playerState.value.playbackState,
                playbackMode = PlaybackMode.WEB,
                nativePlaybackConfirmed = false
            )
            clearNativePlaybackInternals()
            invalidateWebState()
            return
        }
        val station = stationFromQueue
        clearNativePlaybackInternals()
        playerState.value = playerState.value.copy(
            playbackState = if (reset) PlaybackState.NONE else playerState.value.playbackState,
            metadata = playerState.value.metadata ?: Metadata(
                title = station?.name,
                artist = station?.description,
                artworkUrl = station?.logoUrl
            ),
            playbackMode = PlaybackMode.WEB,
            nativePlaybackConfirmed = false
        )
        invalidateWebState()
    }

    /**
     * Used while a set-media-items future is pending. The item is marked as a playable,
     * non-seekable live radio entry of unset duration. The uid is a fresh object, so it never
     * equals the uid of a real entry.
     */
    override fun getPlaceholderMediaItemData(mediaItem: MediaItem): MediaItemData {
        val mediaMetadata = mediaItem.mediaMetadata.buildUpon()
            .setIsPlayable(true)
            .setIsBrowsable(false)
            .setMediaType(MediaMetadata.MEDIA_TYPE_RADIO_STATION)
            .build()
        val item = mediaItem.buildUpon()
            .setLiveConfiguration(liveConfiguration)
            .setMediaMetadata(mediaMetadata)
            .build()
        return MediaItemData.Builder(Any())
            .setMediaItem(item)
            .setMediaMetadata(mediaMetadata)
            .setLiveConfiguration(liveConfiguration)
            .setIsDynamic(true)
            .setIsSeekable(false)
            .setDurationUs(C.TIME_UNSET)
            .setIsPlaceholder(true)
            .build()
    }

    /**
     * While a handle future is pending, the suggested placeholder may point at the requested
     * index. If the timeline is the same instance, the current native state is kept, so the head
     * unit stays on the playing station until the new one is prepared. While Android Auto is
     * connected, positions are always reported as unset.
     */
    override fun getPlaceholderState(suggestedPlaceholderState: State): State {
        var state = suggestedPlaceholderState
        val nativeState = currentSessionState
        // Keep the current station index while the timeline is unchanged
        if (isNativeModeActive() &&
            nativeState != null &&
            state.timeline === nativeState.timeline &&
            state.currentMediaItemIndex != nativeState.currentMediaItemIndex
        ) {
            state = nativeState
        }
        if (androidAutoConnectionState.connected.value) {
            state = state.buildUpon()
                .setContentPositionMs(unsetPositionSupplier)
                .setContentBufferedPositionMs(unsetPositionSupplier)
                .setTotalBufferedDurationMs(PositionSupplier.ZERO)
                .build()
        }
        return state
    }

    /**
     * Both states are built lazily and cached. The invalidate methods replace or clear the cache
     * before calling invalidateState.
     */
    override fun getState(): State {
        if (isNativeModeActive()) {
            return currentSessionState ?: buildNativeState().also { currentSessionState = it }
        }
        return webSessionState ?: buildWebState().also { webSessionState = it }
    }

    /**
     * Ignores the Android Auto connection and the mode. Parked playback still counts, because
     * currentUrl and stationFromQueue survive parking.
     */
    fun hasRetainedNativePlayback(): Boolean =
        stationFromQueue != null || currentUrl != null || player.currentMediaItem != null

    /**
     * AudioFocusPolicy combines the connection with the same three retained-playback signals.
     */
    fun isNativePlaybackActive(): Boolean =
        AudioFocusPolicy.isNativePlaybackActive(
            androidAutoConnectionState.connected.value,
            stationFromQueue != null,
            currentUrl != null,
            player.currentMediaItem != null
        )

    /**
     * Mirrors app state into the web session while native mode is off. Updates that change neither
     * playbackState nor metadata are skipped. The collector runs until the scope is cancelled; a
     * repeated prepare keeps the running one.
     */
    override fun handlePrepare(): ListenableFuture<*> {
        if (webStateJob?.isActive == true) return Futures.immediateFuture(null)
        webStateJob = scope.launch {
            var lastPlaybackState: PlaybackState? = null
            var lastMetadata: Metadata? = null
            playerState.collect { state ->
                if (state.playbackState == lastPlaybackState && state.metadata == lastMetadata) {
                    return@collect
                }
                lastPlaybackState = state.playbackState
                lastMetadata = state.metadata
                if (!isNativeModeActive()) {
                    invalidateWebState()
                }
            }
        }
        return Futures.immediateFuture(null)
    }

    /**
     * Unlike clearNativePlaybackInternals, it keeps the station, URL, queue, browse context and
     * last song. restoreRetainedNativePlaybackForAndroidAuto can then reload the same station. The
     * play intent becomes whatever AudioFocusPolicy decides from allowResume and the current
     * intent.
     */
    fun parkRetainedNativePlaybackForDisconnect(allowResume: Boolean = true) {
        if (!hasRetainedNativePlayback()) {
            Log.i("StateDrivenPlayer", "parkRetainedNativePlaybackForDisconnect skipped because nothing is retainable")
            return
        }
        val shouldResume = AudioFocusPolicy.shouldResumeAfterDisconnect(allowResume, pendingPlay)
        Log.i("StateDrivenPlayer", "Parking retained native live playback for disconnect: slug=${stationFromQueue?.slug}, shouldResume=$shouldResume")
        playbackAnalytics.onPlaybackReleased()
        player.pause()
        player.stop()
        player.clearMediaItems()
        pendingPlay = shouldResume
        playbackSessionStore.setPendingPlay(shouldResume)
        // Any prepare still resolving a URL drops its result, so the parked player is not reloaded
        // behind the user's back.
        generation.incrementAndGet()
        recoveryInFlight = false
        prepInFlight = false
        retryJob?.cancel()
        retryJob = null
        lastPlayTimestamp = null
        stopNowPlayingUpdates(clearSong = false)
        currentSessionState = null
        stateSignature = null
        resetStallWindow()
    }

    /**
     * The order is analytics, then ExoPlayer, then the scope. Cancelling the scope ends the
     * heartbeat, the pollers, any retry and the web state collector.
     */
    override fun handleRelease(): ListenableFuture<*> {
        logWarning("handleRelease playbackState=${playerState.value.playbackState} mode=${playerState.value.playbackMode}")
        playbackAnalytics.release()
        player.release()
        scope.cancel("Player released")
        return Futures.immediateFuture(null)
    }

    /**
     * Returns false when Android Auto is disconnected, when the URL cannot be resolved or is
     * blank, or when a newer prepare overtook this one. The override sets and persists the intent
     * before anything else, even on those early returns.
     */
    suspend fun prepareNativePlayback(
        station: Station,
        forceReload: Boolean = false,
        playWhenReadyOverride: Boolean? = null,
        keepQueue: Boolean = false,
        browseContextId: String? = null
    ): Boolean {
        playWhenReadyOverride?.let {
            pendingPlay = it
            playbackSessionStore.setPendingPlay(it)
        }
        // Taken before the connection check, so even an aborted call invalidates any earlier
        // prepare still in flight.
        val currentGeneration = generation.incrementAndGet()
        Log.i("StateDrivenPlayer", "prepareNativePlayback start slug=${station.slug} forceReload=$forceReload playWhenReadyOverride=$playWhenReadyOverride aaConnected=${androidAutoConnectionState.connected.value} pendingPlay=$pendingPlay currentSlug=${stationFromQueue?.slug}")
        StatsLog.log("prepareNativePlayback start slug=${station.slug} forceReload=$forceReload playWhenReadyOverride=$playWhenReadyOverride aaConnected=${androidAutoConnectionState.connected.value} currentSlug=${stationFromQueue?.slug}")
        if (!androidAutoConnectionState.connected.value) {
            SentryLogcatAdapter.w("StateDrivenPlayer", "prepareNativePlayback aborted because Android Auto is not connected")
            StatsLog.logWarning("prepareNativePlayback aborted slug=${station.slug} reason=aa_not_connected")
            return false
        }
        prepInFlight = true
        // Paired with clearPreparing in the finally block, both keyed by this generation.
        phoneUiPlaybackSyncState.markPreparing(station.slug, currentGeneration)

        try {
            val url =
                try {
                    // The lookup runs on IO. A blank URL and a thrown exception both become null.
                    withContext(Dispatchers.IO) {
                        stationRepository.resolveStationStream(station)
                    }?.takeUnless { it.isBlank() }
                } catch (e: Exception) {
                    SentryLogcatAdapter.e("StateDrivenPlayer", "Failed to resolve playback URL for ${station.slug}", e)
                    null
                }
            // A newer prepare has started in the meantime
            if (currentGeneration != generation.get()) {
                Log.i("StateDrivenPlayer", "Dropping stale native prepare slug=${station.slug} generation=$currentGeneration")
                return false
            }
            // Cleared before the null check, so a failed lookup does not leave the session
            // reported as buffering.
            prepInFlight = false
            if (url == null) {
                SentryLogcatAdapter.w("StateDrivenPlayer", "prepareNativePlayback failed to resolve playback URL for slug=${station.slug}")
                StatsLog.logWarning("prepareNativePlayback failed to resolve playback URL slug=${station.slug}")
                return false
            }
            Log.i("StateDrivenPlayer", "prepareNativePlayback resolved slug=${station.slug} url=${url.take(160)}")
            StatsLog.log("prepareNativePlayback resolved slug=${station.slug} urlPresent=${!url.isBlank()}")

            // Main.immediate runs at once when already on the main thread, and otherwise hops back
            // to it before ExoPlayer is touched.
            return withContext(Dispatchers.Main.immediate) {
                applyNativePlayback(
                    station = station,
                    playbackUrl = url,
                    forceReload = forceReload,
                    keepQueue = keepQueue,
                    browseContextId = browseContextId
                )
            }
        } finally {
            phoneUiPlaybackSyncState.clearPreparing(currentGeneration)
        }
    }

    /**
     * With Android Auto connected the station is prepared natively and plays when [autoPlay] is
     * set. Otherwise it only becomes the shared current station, for the phone's web player.
     * Returns true when native playback was prepared.
     */
    suspend fun playStation(station: Station, autoPlay: Boolean): Boolean {
        val aaConnected = androidAutoConnectionState.connected.value
        val native = aaConnected && prepareNativePlayback(station, playWhenReadyOverride = autoPlay)
        // With Android Auto connected but a failed prepare, the shared state is left as it was.
        // Without Android Auto, native is false, the mode becomes WEB and the web state is
        // published.
        if (aaConnected && !native) return false
        playerState.value = playerState.value.copy(
            currentStationSlug = station.slug,
            currentStationName = station.name,
            isCurrentStationFavorite = stationRepository.isFavorite(station),
            playbackMode = if (native) PlaybackMode.NATIVE else PlaybackMode.WEB,
            nativePlaybackConfirmed = native && player.isPlaying
        )
        if (native) invalidateNativeState() else invalidateWebState()
        return native
    }

    /**
     * In web mode, the next and previous commands become PlaybackCommand emissions, and other
     * seeks are ignored. In native mode the index is looked up in the same queue that
     * buildNativeState exposed, so the head unit's index maps to the station it showed. An index
     * out of range does nothing.
     */
    override fun handleSeek(mediaItemIndex: Int, positionMs: Long, seekCommand: Int): ListenableFuture<*> = scope.future {
        // Without native playback, next and previous go to the phone's web player.
        if (!isNativeModeActive()) {
            when (seekCommand) {
                Player.COMMAND_SEEK_TO_NEXT, Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM -> userIntents.emit(PlaybackCommand.NEXT)
                Player.COMMAND_SEEK_TO_PREVIOUS, Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM -> userIntents.emit(PlaybackCommand.PREVIOUS)
            }
            return@future
        }
        val station = stationFromQueue
        val queue = selectQueueStations(station, queueStations.ifEmpty { listOfNotNull(station) })
        val target = queue.getOrNull(mediaItemIndex) ?: return@future
        logDebug("handleSeek command=$seekCommand index=$mediaItemIndex slug=${target.slug}")
        prepareNativePlayback(target, keepQueue = true, browseContextId = currentBrowseContextId)
        Unit
    }

    override fun handleSetMediaItems(
        mediaItems: List<MediaItem>,
        startIndex: Int,
        startPositionMs: Long
    ): ListenableFuture<*> = scope.future {
        // An out-of-range start index falls back to the first item, and an empty list does
        // nothing.
        val mediaItem = mediaItems.getOrNull(startIndex) ?: mediaItems.firstOrNull() ?: return@future
        val station = resolveStationForMediaItem(mediaItem)
        // Same station picked again: only the browse context may differ
        if (station != null && station.slug == stationFromQueue?.slug && isNativeModeActive()) {
            updateBrowseContext(station, browseContextIdFor(mediaItem))
            invalidateNativeState()
            return@future
        }
        if (!prepareNativePlaybackForMediaItem(mediaItem)) {
            logWarning("handleSetMediaItems could not prepare mediaId=${mediaItem.mediaId}")
        }
    }

    /**
     * Records the intent first, then takes the first matching path: a prepare in flight only
     * updates the shown state; a ready native player plays, pauses or reloads; an unprepared
     * Android Auto session resumes a station; otherwise the web player is asked through
     * userIntents.
     */
    override fun handleSetPlayWhenReady(playWhenReady: Boolean): ListenableFuture<*> {
        return scope.future {
            logDebug("handleSetPlayWhenReady($playWhenReady), nativeActive=${isNativePlaybackActive()}")
            val now = SystemClock.elapsedRealtime()
            val pausedAt = lastPlayTimestamp
            // For example, paused at time t and played at t+90 s gives 90000 ms, which is at least
            // 60000 ms. The stream is then reloaded at the live head instead of resuming old
            // buffered audio.
            val resumeAfterLongPause = playWhenReady && pausedAt != null && now - pausedAt >= 60_000L
            pendingPlay = playWhenReady
            playbackSessionStore.setPendingPlay(playWhenReady)
            if (playWhenReady) {
                lastPlayTimestamp = null
            } else {
                // The first pause time is kept, so repeated pause calls do not restart the pause
                // clock.
                if (lastPlayTimestamp == null) {
                    lastPlayTimestamp = now
                }
                retryJob?.cancel()
                retryJob = null
                retryAttempt = 0
            }

            // applyNativePlayback reads pendingPlay when the URL arrives, so only the shown state
            // needs to change here.
            if (androidAutoConnectionState.connected.value && prepInFlight) {
                playerState.value = playerState.value.copy(
                    playbackState = if (playWhenReady) PlaybackState.PLAYING else PlaybackState.PAUSED,
                    nativePlaybackConfirmed = false
                )
                invalidateNativeState()
                return@future
            }

            if (androidAutoConnectionState.connected.value && isNativePlayerReady()) {
                // Play pressed while ExoPlayer holds an error starts an immediate reload and
                // resets the backoff count.
                if (playWhenReady && player.playerError != null) {
                    retryAttempt = 0
                    stationFromQueue?.let {
                        recoverFromStall(it, "manual_retry", "Retrying native playback after user pressed play slug=${it.slug}")
                    }
                    return@future
                }
                if (playWhenReady && resumeAfterLongPause) {
                    val station = stationFromQueue
                    if (station != null) {
                        recoverFromStall(station, "resume_after_long_pause", "Reloading native live head after a long pause slug=${station.slug}")
                        return@future
                    }
                }
                if (playWhenReady) {
                    player.play()
                } else {
                    player.pause()
                }
                syncNativePlayerState()
                invalidateNativeState()
                return@future
            }

            // Only play can start a resume. A pause with no prepared native player falls through
            // to the web path.
            if (playWhenReady && resumeNativePlaybackForAndroidAuto()) {
                player.play()
                syncNativePlayerState()
                invalidateNativeState()
                return@future
            }

            playerState.value =
                playerState.value.copy(
                    playbackState =
                        if (playWhenReady) {
                            PlaybackState.PLAYING
                        } else {
                            PlaybackState.PAUSED
                        }
                )
            // The web player owns playback from here on, so native retries and recovery no longer
            // consider the session as wanting to play.
            pendingPlay = false
            invalidateWebState()

            userIntents.emit(if (playWhenReady) PlaybackCommand.PLAY else PlaybackCommand.PAUSE)
        }
    }

    /**
     * Clears the persisted intent first. A native session is stopped and handed to the web state
     * with the station's metadata. Otherwise a web state that is not playing resets to NONE. Both
     * non-native cases then emit PAUSE.
     */
    override fun handleStop(): ListenableFuture<*> = scope.future {
        logDebug("handleStop hasPreparedNativePlayback=${isNativeSessionPlaying()} playbackState=${playerState.value.playbackState}")
        playbackSessionStore.setPendingPlay(false)

        if (isNativeSessionPlaying()) {
            val currentStation = stationFromQueue
            player.pause()
            // stop keeps ExoPlayer's media items, while the station and URL are dropped, so a
            // later prepare compares against no previous station.
            player.stop()
            playbackAnalytics.onPlaybackReleased()

            stationFromQueue = null
            currentUrl = null
            pendingPlay = false
            recoveryInFlight = false
            lastPlayTimestamp = null
            resetStallWindow()

            playerState.value =
                playerState.value.copy(
                    playbackState = PlaybackState.NONE,
                    metadata =
                        Metadata(
                            title = currentStation?.name,
                            artist = currentStation?.description,
                            artworkUrl = currentStation?.logoUrl
                        ),
                    playbackMode = PlaybackMode.WEB,
                    nativePlaybackConfirmed = false
                )
            invalidateWebState()
            return@future
        }

        if (playerState.value.playbackState != PlaybackState.PLAYING) {
            playerState.value =
                playerState.value.copy(
                    playbackState = PlaybackState.NONE,
                    metadata = null
                )
            invalidateWebState()
        }

        userIntents.emit(PlaybackCommand.PAUSE)
    }

    /**
     * Reloads the station kept by parking, from the live head, when Android Auto reconnects. An
     * empty queue is first refilled from the station's related list, or from the station alone.
     */
    suspend fun restoreRetainedNativePlaybackForAndroidAuto(): Boolean {
        Log.i(
            "StateDrivenPlayer",
            "restoreRetainedNativePlaybackForAndroidAuto start aaConnected=${androidAutoConnectionState.connected.value} nativeSlug=${stationFromQueue?.slug} pendingPlay=$pendingPlay"
        )
        if (!androidAutoConnectionState.connected.value) {
            SentryLogcatAdapter.w("StateDrivenPlayer", "restoreRetainedNativePlaybackForAndroidAuto aborted because Android Auto is not connected")
            return false
        }
        val station = stationFromQueue ?: return false
        if (queueStations.isEmpty()) {
            val queue = stationRepository.relatedStations(station)
            replaceNativeQueue(queue.ifEmpty { listOf(station) })
        }
        Log.i("StateDrivenPlayer", "Restoring retained native playback for Android Auto from live head: ${station.slug}")

        // Read before preparing. The prepare applies pendingPlay itself, and the check below holds
        // the stream paused when no play was intended.
        val wasExpectedToPlay = pendingPlay

        val prepared = prepareNativePlayback(
            station = station,
            forceReload = true,
            keepQueue = true
        )

        if (!prepared) {
            SentryLogcatAdapter.w("StateDrivenPlayer", "Failed to restore retained native playback from live head: ${station.slug}")
            return false
        }

        if (!wasExpectedToPlay) {
            Log.i("StateDrivenPlayer", "restoreRetainedNativePlaybackForAndroidAuto prepared from live head but keeping paused slug=${station.slug}")
            player.pause()
            syncNativePlayerState(PlaybackState.PAUSED)
            invalidateNativeState()
        }

        Log.i(
            "StateDrivenPlayer",
            "restoreRetainedNativePlaybackForAndroidAuto complete slug=${station.slug} wasExpectedToPlay=$wasExpectedToPlay exoState=${player.playbackState} isPlaying=${player.isPlaying}"
        )
        return true
    }

    /**
     * Every value shown in the native session state except the timeline object itself. Data class
     * equality lets invalidateNativeState compare two snapshots in one step.
     */
    private data class NativeStateSignature(
        val currentStationSlug: String?,
        val queueSlugs: List<String>,
        val currentIndex: Int,
        val playWhenReady: Boolean,
        val playbackState: Int,
        val isFavorite: Boolean,
        val metadataTitle: String?,
        val metadataArtist: String?,
        val metadataAlbum: String?,
        val metadataArtworkUrl: String?
    )

    /**
     * Binds a fetched song to the station id it was fetched for. Equality covers both fields.
     */
    private data class StationSong(
        val stationId: Int,
        val song: NowPlayingSong
    )
}
