/*
 * Reacts to a changed favorites set by loading stations if needed, refreshing the current
 * station's favorite flag in player state, and notifying the session's "favorites" node. A null
 * set is ignored, but an empty set still refreshes state and notifies.
 */
package pl.wp.android.openfm.media.player_bridge

import android.util.Log
import androidx.media3.common.util.UnstableApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@OptIn(UnstableApi::class)
private suspend fun InjectedMediaSessionService.favoritesChanged(ids: Set<String>?) {
    if (ids == null) return

    // Stations load on the IO dispatcher only when there are favorites to resolve, Android Auto is
    // connected and the repository is not yet loaded.
    if (ids.isNotEmpty() && androidAutoState.connected.value && !stationRepository.isLoaded) {
        withContext(Dispatchers.IO) {
            stationRepository.loadStations()
        }
    }
    val currentSlug = playerState.value.currentStationSlug
    if (currentSlug != null) {
        val isFavorite = stationRepository.isFavoriteSlug(currentSlug)
        // Comparing first skips emitting a new state when the flag is unchanged.
        if (playerState.value.isCurrentStationFavorite != isFavorite) {
            playerState.value = playerState.value.copy(isCurrentStationFavorite = isFavorite)
        }
    }
    Log.i(
        "OpenFMService",
        "WebView favorites changed ids=${ids.size} resolvedStations=${stationRepository.stations.size} currentSlug=$currentSlug"
    )
    session?.notifyChildrenChanged(
        "favorites",
        stationRepository.favoriteStations().size,
        libraryParams()
    )
    // The root is notified only when whether any favorites exist differs from favoritesAvailable.
    if (stationRepository.favoriteStations().isNotEmpty() != favoritesAvailable) {
        notifyRootChildrenChanged()
    }
}
