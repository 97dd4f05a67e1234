package pl.wp.android.openfm.media.player_bridge

import android.util.Log
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession

/**
 * Handles [InjectedMediaSessionService.onSearch]: loads the station
 * repository, searches it and reports the number of results through
 * [MediaLibraryService.MediaLibrarySession.notifySearchResultChanged].
 */
internal suspend fun InjectedMediaSessionService.onSearchCoroutine(
    query: String,
    session: MediaLibraryService.MediaLibrarySession,
    browser: MediaSession.ControllerInfo,
    params: MediaLibraryService.LibraryParams?,
) {
    // The search reads the repository, so it is loaded first.
    stationRepository.loadStations()
    val results = stationRepository.searchStations(query)
    Log.i("OpenFMService", "Search for \"$query\" found ${results.size} stations")
    // Only the result count is passed; the stations themselves are not sent with this
    // notification.
    session.notifySearchResultChanged(browser, query, results.size, params)
}
