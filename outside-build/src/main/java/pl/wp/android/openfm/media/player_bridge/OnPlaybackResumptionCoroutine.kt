package pl.wp.android.openfm.media.player_bridge

import M1.A_2
import M1.G_2
import android.util.Log
import androidx.media3.session.MediaSession
import io.sentry.y1_2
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
    y1_2.h(
        "Playback resumption requested package=${controller.packageName} aaConnected=${androidAutoState.isConnected.value}",
        "service"
    )
    // The repository is loaded before the resume station is resolved; unlike onGetChildren,
    // isLoaded is not checked first.
    stationRepository.loadStations()
    val resumeStation = resolveResumeStationFor()
    if (resumeStation != null) {
        Log.i("OpenFMService", "onPlaybackResumption -> ${resumeStation.slug}")
        // Playback starts only when the policy allows it for the player's resume state; the item
        // is returned either way.
        if (ResumePolicy.shouldStartPlayback(customPlayer.resumeState())) {
            playResumeStationFor(resumeStation)
        }
        val item = resumeItemFor(resumeStation)
        // If no item can be built for the station, the generic card below is returned instead.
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
            A_2.c_2()
                .c("open_fm_resume")
                .d(
                    G_2.b_2()
                        .q0("Open FM")
                        .e0(true)
                        .J(),
                )
                .a(),
        ),
        0,
        0L,
    )
}
