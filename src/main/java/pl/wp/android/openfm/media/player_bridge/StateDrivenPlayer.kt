package pl.wp.android.openfm.media.player_bridge

import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logging.logInfo
import logging.logWarning
import app.jalrevik.PlayerState
import app.jalrevik.Station
import model.WebCommand
import app.nowplaying.QueueNavigator
import queue.commandName

internal suspend fun StateDrivenPlayer.observeState() {
    var lastStationId: String? = null
    var lastPlaying: Boolean? = null
    stateFlow.collect { state ->
        if (!connectionState.isConnected.value && state.mode == PlayerState.Mode.WEB && hasActiveNativePlayback()) {
            Log.i("StateDrivenPlayer", "Dropping stale native playback during web handoff")
            stopNative()
        }
        if (!isNativeMode()) {
            pendingPlayback = null
            syncFromState()
        } else if (lastStationId != state.stationId || lastPlaying != state.isPlaying) {
            invalidateState()
        }
        lastStationId = state.stationId
        lastPlaying = state.isPlaying
    }
}

internal fun StateDrivenPlayer.handleSeek(
    command: Int,
    index: Int,
) {
    scope.launch {
        if (isNativeMode()) {
            val current = nativeStation ?: stateFlow.value.slug?.let { stationRepository.findBySlug(it) }
            var queue = sessionQueue
            // An empty session queue falls back to the repository queue around the current
            // station. If there is no current station, the queue is empty and no target is found.
            if (queue.isEmpty()) {
                queue = current?.let { stationRepository.queueFor(it) } ?: emptyList()
            }
            val sessionStations = buildSessionQueue(current, queue)
            // Player seek commands: 6 and 7 go back, 8 and 9 go forward
            val step = when (command) {
                6, 7 -> -1
                8, 9 -> 1
                else -> 0
            }
            // Step commands move within the raw queue, while direct index seeks resolve against
            // the built session queue. The same index can therefore mean different stations in the
            // two lists.
            val target = if (step != 0) {
                QueueNavigator.stepFrom(queue, current, step, Station::slug)
            } else {
                QueueNavigator.atIndex(sessionStations, index, Station::slug)
            }
            val details = "command=${commandName(command)} index=$index currentSlug=${current?.slug}" +
                " nativeSlug=${nativeStation?.slug} queueContext=$queueContext nativeQueueSize=${sessionQueue.size}" +
                " queueSize=${queue.size} currentQueueIndex=${queue.indexOfFirst { it.slug == current?.slug }}" +
                " sessionQueueSize=${sessionStations.size}"
            if (target != null) {
                log("handleSeek($command) -> ${target.slug}")
                logInfo("handleSeek $details -> ${target.slug}")
                playStation(target, userInitiated = true)
                invalidateState()
            } else {
                logWarning("handleSeek ignored, no target station $details")
            }
            return@launch
        }

        // In web mode only commands 8 and 9 go forward. Every other command, including ones mapped
        // to step 0, is sent as PREVIOUS.
        val forward = command == 9 || command == 8
        logInfo(
            "handleSeek forwarded to web player command=${commandName(command)}" +
                " aaConnected=${connectionState.isConnected.value} nativeSlug=${nativeStation?.slug}" +
                " nativeUrlPresent=${nativeUrl != null} exoMediaId=${player.currentMediaItem?.mediaId}" +
                " stateSlug=${stateFlow.value.slug} mode=${stateFlow.value.mode}",
        )
        webCommands.emit(if (forward) WebCommand.NEXT else WebCommand.PREVIOUS)
    }
}

internal fun StateDrivenPlayer.handleSetMediaItems(
    mediaItems: List<MediaItem>,
    startIndex: Int,
    startPositionMs: Long,
) {
    scope.launch {
        // Clamp the start index. An empty list gives -1, so getOrNull yields null. An out-of-range
        // index picks the first item, e.g. 3 items with startIndex 5 gives 0.
        val index = if (mediaItems.isEmpty()) {
            -1
        } else if (startIndex >= 0 && startIndex < mediaItems.size) {
            startIndex
        } else {
            0
        }
        val mediaItem = mediaItems.getOrNull(index)
        log("handleSetMediaItems(count=${mediaItems.size}, startIndex=$startIndex, mediaId=${mediaItem?.mediaId})")
        val station = if (mediaItem != null) resolveStation(mediaItem) else null
        logInfo(
            "handleSetMediaItems mediaId=${mediaItem?.mediaId} count=${mediaItems.size} startIndex=$startIndex" +
                " resolvedSlug=${station?.slug} playingSlug=${nativeStation?.slug}" +
                " nativeUrlPresent=${nativeUrl != null} queueContext=$queueContext",
        )
        // Same slug with a live URL skips re-preparing, so the stream is not restarted. Only the
        // queue context and position are refreshed.
        if (mediaItem != null && station != null && nativeStation?.slug == station.slug && nativeUrl != null) {
            Log.i("StateDrivenPlayer", "Skipping duplicate prepare for ${station.slug}")
            logInfo(
                "handleSetMediaItems keeps playing slug=${station.slug} context=${contextFor(mediaItem)}" +
                    " (same station as now playing)",
            )
            updateQueue(station, contextFor(mediaItem))
            // TIME_UNSET and zero both mean start at the live or default position, so no seek is
            // made.
            if (startPositionMs != C.TIME_UNSET && startPositionMs > 0L) {
                player.seekTo(startPositionMs)
            }
            resumeNativePlayback()
            invalidateState()
            return@launch
        }
        if (mediaItem != null && prepareMediaItem(mediaItem)) {
            if (startPositionMs != C.TIME_UNSET && startPositionMs > 0L) {
                player.seekTo(startPositionMs)
            }
            resumeNativePlayback()
            invalidateState()
            return@launch
        }
        logWarning(
            "handleSetMediaItems did not start playback mediaId=${mediaItem?.mediaId}" +
                " resolvedSlug=${station?.slug} playingSlug=${nativeStation?.slug}",
        )
    }
}

internal suspend fun StateDrivenPlayer.startNativeOnMain(
    station: Station,
    reason: String,
    restart: Boolean,
    userInitiated: Boolean,
    note: String?,
): Boolean {
    // Suspends the caller until startNative has run on the main thread.
    return withContext(Dispatchers.Main) {
        startNative(station, reason, restart, userInitiated, note)
    }
}

internal fun StateDrivenPlayer.stationLookup(): (String) -> Station? {
    return stationRepository::findBySlug
}

internal fun StateDrivenPlayer.scheduleRetry(
    delayMs: Long,
    station: Station,
    reason: String,
    attempt: Int,
) {
    retryJob = scope.launch {
        delay(delayMs)
        // Cleared before the retry runs, so retryStation can schedule the next attempt.
        retryJob = null
        // The retry is dropped silently if the connection went away, native playback stopped, or
        // another station took over during the delay.
        if (connectionState.isConnected.value && isNativeActive() && nativeStation?.slug == station.slug) {
            retryStation(station, "${reason}_attempt_$attempt", "Retrying native playback slug=${station.slug} reason=$reason")
        }
    }
}
