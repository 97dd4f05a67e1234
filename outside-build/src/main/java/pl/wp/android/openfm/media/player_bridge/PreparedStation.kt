/*
 * Prepares a station on the custom player and records it as the current station in player state,
 * with NATIVE or WEB mode chosen by whether native preparation succeeded. On failure, a web
 * fallback is flagged on the player, and a station notification is posted only when
 * allowWebFallback is set.
 */
package pl.wp.android.openfm.media.player_bridge

import android.util.Log
import io.sentry.android.core.SentryLogcatAdapter
import app.jalrevik.PlayerState
import app.jalrevik.Station

private suspend fun InjectedMediaSessionService.stationPrepared(
    station: Station,
    autoplay: Boolean,
    allowWebFallback: Boolean,
) {
    Log.i(
        "OpenFMService",
        "prepareResolvedStation start slug=${station.slug} autoplay=$autoplay allowWebFallback=$allowWebFallback aaConnected=${androidAutoState.connected.value}"
    )
    val preparedNativePlayback = customPlayer.prepareStation(station, autoplay = autoplay)
    Log.i(
        "OpenFMService",
        "prepareResolvedStation(${station.slug}) native=$preparedNativePlayback autoplay=$autoplay allowWebFallback=$allowWebFallback aaConnected=${androidAutoState.connected.value}"
    )
    playerState.value = playerState.value.copy(
        currentStationSlug = station.slug,
        currentStationName = station.name,
        isCurrentStationFavorite = stationRepository.isFavorite(station),
        playbackMode = if (preparedNativePlayback) {
            PlayerState.PlaybackMode.NATIVE
        } else {
            PlayerState.PlaybackMode.WEB
        },
        nativePlaybackConfirmed = false,
    )

    if (!preparedNativePlayback) {
        // The fallback flag is set even when allowWebFallback is false; only the notification is
        // skipped then.
        customPlayer.setWebFallbackRequested(true)
        if (allowWebFallback) {
            postStationNotification(station.slug)
        } else {
            SentryLogcatAdapter.w("OpenFMService", "Skipping WebView fallback for ${station.slug} during Android Auto session")
        }
    }
}
