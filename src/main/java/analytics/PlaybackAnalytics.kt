/*
 * Turns player state snapshots into analytics by deriving IDLE, PAUSED or PLAYING from each
 * snapshot and, on transitions, sending show.gif and media.gif START, PAUSE, EXIT and periodic
 * HEARTBEAT events, while source, session and error updates go to the MUX tracker. Control enters
 * through onSourceSelected, onPlayerSnapshot, onPlaybackReleased and onPlayerError, which share
 * and mutate currentSource, playbackState, lastSlug, lastShowGifSlug and positionTracker together
 * with the heartbeat coroutine. Network sends run as coroutines in one scope, and their failures
 * are only logged. attachPlayer must come before onSourceSelected for the snapshot replay to run,
 * and release cancels the scope, ending the heartbeat and any in-flight sends.
 */
package analytics

import config.HostConfig
import android.content.Context
import android.os.SystemClock
import android.util.Log
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import io.sentry.android.core.SentryLogcatAdapter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class PlaybackAnalytics(
    applicationContext: Context,
    private val hostConfig: HostConfig,
    private val identityProvider: IdentityProvider,
) {
    /**
     * SupervisorJob keeps one failing send from cancelling its siblings or the scope;
     * Main.immediate runs a launched block without redispatching when already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * elapsedRealtime is monotonic and keeps counting in deep sleep, so event intervals are
     * unaffected by wall-clock changes.
     */
    private val clockMillis: () -> Long = { SystemClock.elapsedRealtime() }
    private val pixelRequestSender = PixelRequestSender(hostConfig.userAgent)
    private val showGifSender = ShowGifTracker(hostConfig, identityProvider, pixelRequestSender)
    private val mediaGifSender = MediaGifTracker(hostConfig, pixelRequestSender)
    private val muxTracker = MuxPlaybackTracker(applicationContext, hostConfig, identityProvider)

    /**
     * Used only to replay a snapshot on source selection; null before attachPlayer and after
     * release.
     */
    private var player: Player? = null
    private var currentSource: AndroidAutoPlaybackSource? = null
    private var playbackState = PlaybackState.IDLE
    /**
     * Slug of the last START, so PLAYING under a different slug still sends a new START.
     */
    private var lastSlug: String? = null
    /**
     * Cleared on a slug change or release, which lets show.gif go out again for that slug.
     */
    private var lastShowGifSlug: String? = null

    // Position tracker: accumulates elapsed time per slug between reported events
    private var positionTracker: PositionTracker? = null
    /**
     * Time of the previous media.gif event; the next non-START event reports the gap since it.
     */
    private var lastTickMs: Long = clockMillis()

    // 30-second heartbeat job
    private var heartbeatJob: Job? = null

    init {
        StatsLog.log(
            "analytics init muxEnabled=${hostConfig.muxEnabled} muxEnvKeyPresent=${hostConfig.muxEnvKey.isNotBlank()} showSrv=${hostConfig.showSrv} mediaSn=${hostConfig.mediaSn} appDeviceType=${hostConfig.appDeviceType}"
        )
    }

    /**
     * contentId stays fixed while the tracker lives, so every event for one slug until EXIT or a
     * slug change shares it, and positionMs is the running sum of reported intervals.
     */
    private class PositionTracker(
        val slug: String,
        val contentId: String,
        var positionMs: Long = 0L,
    )

    private enum class PlaybackState {
        IDLE,
        PAUSED,
        PLAYING,
    }

    fun attachPlayer(player: ExoPlayer) {
        this.player = player
        Log.i(TAG, "attachPlayer muxEnabled=${hostConfig.muxEnabled} showSrv=${hostConfig.showSrv} mediaSn=${hostConfig.mediaSn}")
        StatsLog.log(
            "attachPlayer muxEnabled=${hostConfig.muxEnabled} showSrv=${hostConfig.showSrv} mediaSn=${hostConfig.mediaSn}"
        )
        muxTracker.attachPlayer(player)
    }

    /**
     * Switching slug while PLAYING closes the old slug with PAUSE rather than EXIT, then clears
     * show.gif and position state so the new slug gets a fresh show.gif and content id;
     * re-selecting the same slug keeps both.
     */
    fun onSourceSelected(source: AndroidAutoPlaybackSource) {
        val previous = currentSource
        Log.i(TAG, "onSourceSelected slug=${source.slug} stationId=${source.id} previousSlug=${previous?.slug}")
        StatsLog.log("onSourceSelected slug=${source.slug} stationId=${source.id} previousSlug=${previous?.slug}")

        // If switching away from PLAYING to a different slug, emit PAUSE for old slug
        if (playbackState == PlaybackState.PLAYING &&
            previous != null &&
            previous.slug != source.slug
        ) {
            reportPlaybackEvent(MediaGifTracker.Event.PAUSE, previous)
            stopHeartbeat()
            // With PAUSED set, a replayed snapshot that is not playing sends no second PAUSE
            // against the new source.
            playbackState = PlaybackState.PAUSED
        }

        // Reset tracker when slug changes
        if (previous?.slug != source.slug) {
            lastShowGifSlug = null
            positionTracker = null
        }

        currentSource = source
        muxTracker.updateSource(source)
        replaySnapshotAfterSource(source)
    }

    fun onPlayerSnapshot(player: Player) {
        val source = currentSource
        if (source == null) {
            Log.i(
                TAG,
                "onPlayerSnapshot ignored because currentSource is null isPlaying=${player.isPlaying} playWhenReady=${player.playWhenReady} hasMediaItem=${player.currentMediaItem != null}"
            )
            StatsLog.log(
                "onPlayerSnapshot ignored currentSource=null isPlaying=${player.isPlaying} playWhenReady=${player.playWhenReady} hasMediaItem=${player.currentMediaItem != null}"
            )
            // Snapshots before any source are dropped, not queued; the next onSourceSelected
            // replays the player's state instead.
            return
        }
        val positionMs = player.currentPosition.coerceAtLeast(0L)
        // isPlaying wins, then no media item with playWhenReady false is IDLE, and everything else
        // is PAUSED; for example, buffering with playWhenReady true counts as PAUSED.
        val nextState =
            when {
                player.isPlaying -> PlaybackState.PLAYING
                player.currentMediaItem == null && !player.playWhenReady -> PlaybackState.IDLE
                else -> PlaybackState.PAUSED
            }
        if (nextState != playbackState) {
            Log.i(
                TAG,
                "state transition ${playbackState.name} -> ${nextState.name} slug=${source.slug} positionMs=$positionMs"
            )
            StatsLog.log(
                "state transition ${playbackState.name} -> ${nextState.name} slug=${source.slug} positionMs=$positionMs"
            )
        }

        // START goes out on entry into PLAYING, and also when PLAYING continues but the last START
        // was for another slug.
        if (nextState == PlaybackState.PLAYING &&
            (playbackState != PlaybackState.PLAYING || lastSlug != source.slug)
        ) {
            // show.gif goes out once per slug until it is reset.
            if (lastShowGifSlug != source.slug) {
                sendShowGif(source)
                lastShowGifSlug = source.slug
            }
            reportPlaybackEvent(MediaGifTracker.Event.START, source)
            lastSlug = source.slug
            startHeartbeat()
        } else if (playbackState == PlaybackState.PLAYING && nextState == PlaybackState.PAUSED) {
            reportPlaybackEvent(MediaGifTracker.Event.PAUSE, source)
            stopHeartbeat()
        } else if (playbackState == PlaybackState.PLAYING && nextState == PlaybackState.IDLE) {
            // EXIT makes reportPlaybackEvent drop the tracker, so a later START gets a new content
            // id.
            reportPlaybackEvent(MediaGifTracker.Event.EXIT, source)
            stopHeartbeat()
        }
        // Committed last so every check above compares against the previous state.
        playbackState = nextState
    }

    /**
     * EXIT is sent only if PLAYING, then all per-session state is reset, including the show.gif
     * flag.
     */
    fun onPlaybackReleased() {
        val source = currentSource
        Log.i(TAG, "onNativePlaybackReleased slug=${source?.slug} playbackState=${playbackState.name}")
        StatsLog.log("onNativePlaybackReleased slug=${source?.slug} playbackState=${playbackState.name}")
        if (playbackState == PlaybackState.PLAYING && source != null) {
            reportPlaybackEvent(MediaGifTracker.Event.EXIT, source)
        }
        stopHeartbeat()
        currentSource = null
        playbackState = PlaybackState.IDLE
        lastSlug = null
        lastShowGifSlug = null
        positionTracker = null
        // Restarting the clock keeps a non-START event before the next START from measuring across
        // the release.
        lastTickMs = clockMillis()
        muxTracker.releaseSession()
    }

    fun onPlayerError(error: PlaybackException?) {
        // Errors without a message are neither logged nor reported.
        val message = error?.message ?: return
        // Only the log line is cut to 120 characters; MUX receives the full message.
        StatsLog.logWarning("onPlayerError code=${error.errorCode} message=${message.take(120)}")
        scope.launch {
            runCatching {
                muxTracker.reportError(message, error.errorCode)
            }.onFailure {
                SentryLogcatAdapter.w(TAG, "Failed to report MUX error", it)
            }
        }
    }

    /**
     * Runs the release path first, then detaches MUX and cancels the scope, which stops the
     * heartbeat and any in-flight sends.
     */
    fun release() {
        onPlaybackReleased()
        player = null
        muxTracker.detachPlayer()
        scope.cancel()
    }

    // --- Private helpers ---

    /**
     * Replays the current player snapshot when a new source is selected, unless the
     * player's current media item belongs to a different source.
     */
    private fun replaySnapshotAfterSource(source: AndroidAutoPlaybackSource) {
        val snapshot = player ?: return
        val currentMediaItem = snapshot.currentMediaItem
        val currentMediaId = currentMediaItem?.mediaId
        val currentUri =
            currentMediaItem
                ?.localConfiguration
                ?.uri
                ?.toString()
        // Skips only when a media item is present whose mediaId lacks the slug (a null mediaId
        // counts as lacking it) and whose URI differs from playbackUrl; with no media item the
        // snapshot is always replayed.
        val skipImmediateAutoStart =
            currentMediaItem != null &&
            currentMediaId?.contains(source.slug) != true &&
            currentUri != source.playbackUrl
        if (skipImmediateAutoStart) {
            Log.i(
                TAG,
                "skip immediate snapshot after source selection slug=${source.slug} currentMediaId=$currentMediaId currentUri=${currentUri?.take(160)}"
            )
            StatsLog.log(
                "skip immediate snapshot slug=${source.slug} currentMediaId=$currentMediaId mediaItemPresent=true"
            )
            return
        }
        Log.i(
            TAG,
            "replay snapshot after source selection slug=${source.slug} isPlaying=${snapshot.isPlaying} playWhenReady=${snapshot.playWhenReady} mediaId=$currentMediaId"
        )
        StatsLog.log(
            "replay snapshot after source selection slug=${source.slug} isPlaying=${snapshot.isPlaying} playWhenReady=${snapshot.playWhenReady} mediaItemPresent=${currentMediaItem != null}"
        )
        onPlayerSnapshot(snapshot)
    }

    /**
     * Every 30s, sends a media.gif heartbeat event while a source is set and PLAYING.
     */
    private fun startHeartbeat() {
        // Cancelling any earlier job keeps at most one heartbeat loop running.
        heartbeatJob?.cancel()
        StatsLog.log("heartbeat started slug=${currentSource?.slug}")
        heartbeatJob =
            scope.launch {
                while (true) {
                    // The first heartbeat fires 30 s after START, and state is re-read on every
                    // tick, so a stale loop sends nothing unless PLAYING.
                    delay(30_000)
                    val src = currentSource
                    if (src != null && playbackState == PlaybackState.PLAYING) {
                        reportPlaybackEvent(MediaGifTracker.Event.HEARTBEAT, src)
                    }
                }
            }
    }

    private fun stopHeartbeat() {
        heartbeatJob?.cancel()
        heartbeatJob = null
        StatsLog.log("heartbeat stopped slug=${currentSource?.slug} playbackState=${playbackState.name}")
    }

    /**
     * Sends a media.gif event, adding the time since the previous event to the
     * `materialTime` accumulated for this slug.
     */
    private fun reportPlaybackEvent(
        event: MediaGifTracker.Event,
        source: AndroidAutoPlaybackSource,
    ) {
        val now = clockMillis()
        // START reports 0 and restarts the clock, and negative gaps clamp to 0; for example, START
        // at 1000 ms, HEARTBEAT at 31000 gives interval 30000 and material time 30000, then PAUSE
        // at 41000 gives 10000 and 40000.
        val intervalMs = if (event != MediaGifTracker.Event.START) (now - lastTickMs).coerceAtLeast(0L) else 0L
        lastTickMs = now

        // Update the position accumulator
        val tracker = positionTracker.takeIf { it?.slug == source.slug } ?: PositionTracker(
            slug = source.slug,
            contentId = MediaGifTracker.newContentId(),
        ).also { positionTracker = it }

        // The tracker is reused while its slug matches and otherwise replaced with a fresh content
        // id, so material time restarts from 0 for a new slug.
        tracker.positionMs += intervalMs
        val materialTimeMs = tracker.positionMs
        val contentId = tracker.contentId

        // The tracker is dropped only after its values are captured, so EXIT still carries the
        // final time and id.
        if (event == MediaGifTracker.Event.EXIT) {
            positionTracker = null
        }

        // Values are captured before launching, so the send is unaffected by later state changes.
        scope.launch {
            StatsLog.log(
                "queue media.gif event=${event.code} slug=${source.slug} mco=$contentId materialTimeMs=$materialTimeMs intervalMs=$intervalMs"
            )
            runCatching {
                mediaGifSender.sendEvent(
                    event = event,
                    source = source,
                    materialTimeMs = materialTimeMs,
                    intervalMs = intervalMs,
                    contentId = contentId,
                )
            }.onFailure {
                SentryLogcatAdapter.w(TAG, "Failed to send media.gif event=${event.code}", it)
                StatsLog.logWarning("Failed to send media.gif event=${event.code} slug=${source.slug}", it)
            }
        }
    }

    /**
     * Fire-and-forget: the caller marks the slug as sent before this finishes, so a failed
     * show.gif is not retried.
     */
    private fun sendShowGif(source: AndroidAutoPlaybackSource) {
        scope.launch {
            StatsLog.log("queue show.gif slug=${source.slug} stationId=${source.id}")
            runCatching {
                showGifSender.sendShowGif(source)
            }.onFailure {
                SentryLogcatAdapter.w(TAG, "Failed to send show.gif", it)
                StatsLog.logWarning("Failed to send show.gif slug=${source.slug}", it)
            }
        }
    }

    private companion object {
        private const val TAG = "AAPlaybackAnalytics"
    }
}
