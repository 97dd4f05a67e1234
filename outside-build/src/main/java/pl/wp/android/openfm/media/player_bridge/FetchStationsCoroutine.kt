package pl.wp.android.openfm.media.player_bridge

/**
 * Loads the station catalog and returns whether the load succeeded.
 */
internal suspend fun fetchStationsCoroutine(service: InjectedMediaSessionService): Boolean {
    // The loadCatalog result is returned unchanged. Callers decide what a failed load means.
    return service.stationRepository.loadCatalog()
}
