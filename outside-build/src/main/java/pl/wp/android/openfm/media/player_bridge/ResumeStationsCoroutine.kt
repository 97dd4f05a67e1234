package pl.wp.android.openfm.media.player_bridge

/**
 * Loads the station repository and returns the result of the load.
 */
internal suspend fun InjectedMediaSessionService.resumeStationsCoroutine() =
    stationRepository.loadStations()
