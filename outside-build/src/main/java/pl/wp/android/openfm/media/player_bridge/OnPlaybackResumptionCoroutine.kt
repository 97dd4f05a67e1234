/*
 * Answers a controller's playback-resumption request with the items to resume. After logging and
 * adding a Sentry breadcrumb, it loads the stations and asks resolveResumeStationFor for a
 * station. When one is found, ResumePolicy decides from the player's resume state whether to start
 * playing it, and resumeItemFor builds the single item returned at index 0, position 0. If no
 * station is found or no item is built, a playable generic "Open FM" item is returned instead.
 */
package pl.wp.android.openfm.media.player_bridge

import android.util.Log
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.session.MediaSession
import io.sentry.Sentry
import util.ResumePolicy

/**
 * Resolves the items for [InjectedMediaSessionService.onPlaybackResumption]:
 * the station to resume when one is known, otherwise a generic Open FM
 * resume card.
 */
internal suspend fun InjectedMediaSessionService.onPlaybackResumptionCoroutine(
    controller: MediaSession.ControllerInfo,
): MediaSession.MediaItemsWithStartPosition {
    val callerPackage = controller.packageName
    val currentSlug = playerState.value.currentStationSlug
    val persistedSlug = playbackSessionStore.lastPlayedSlug
    Log.i(
        "OpenFMService",
        "onPlaybackResumption package=$callerPackage currentSlug=$currentSlug persistedSlug=$persistedSlug retainable=${customPlayer.isRetainable()}",
    )
    Sentry.addBreadcrumb(
        "Playback resumption requested package=${controller.packageName} aaConnected=${androidAutoState.isConnected.value}",
        "service"
    )
    // The load runs unconditionally here, unlike the isLoaded check in onGetChildrenCoroutine, and
    // it completes before the resume station is resolved.
    stationRepository.loadStations()
    val resumeStation = resolveResumeStationFor()
    if (resumeStation != null) {
        Log.i("OpenFMService", "onPlaybackResumption -> ${resumeStation.slug}")
        // Starting playback is decided separately from the return value: the item below is
        // returned even when the policy says not to start.
        if (ResumePolicy.shouldStartPlayback(customPlayer.resumeState())) {
            playResumeStationFor(resumeStation)
        }
        val item = resumeItemFor(resumeStation)
        // A null item falls through to the generic card even though a resume station was found.
        if (item != null) {
            return MediaSession.MediaItemsWithStartPosition(
                listOf(item),
                0,
                0L,
            )
        }
    }
    // Fallback: Open FM resume card
    return MediaSession.MediaItemsWithStartPosition(
        listOf(
            MediaItem.Builder()
                .setMediaId("open_fm_resume")
                .setMediaMetadata(
                    MediaMetadata.Builder()
                        .setTitle("Open FM")
                        .setIsPlayable(true)
                        .build(),
                )
                .build(),
        ),
        0,
        0L,
    )
}
