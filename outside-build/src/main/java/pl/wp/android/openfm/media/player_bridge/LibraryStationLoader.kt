/*
 * Suspends until the station repository has loaded its stations.
 */
package pl.wp.android.openfm.media.player_bridge

private suspend fun InjectedMediaSessionService.ensureStationsLoaded() =
    stationRepository.loadStations()
