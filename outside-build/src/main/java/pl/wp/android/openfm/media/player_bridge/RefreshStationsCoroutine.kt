package pl.wp.android.openfm.media.player_bridge

/**
 * Reloads the station catalog and returns whether the load succeeded.
 */
internal suspend fun refreshStationsCoroutine(service: InjectedMediaSessionService): Boolean {
    // This does the same as fetchStationsCoroutine: both return the loadCatalog result.
    return service.stationRepository.loadCatalog()
}
