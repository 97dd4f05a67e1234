package pl.wp.android.openfm.media.player_bridge

import app.jalrevik.Station

// Resolves a station by its slug through the repository.
private class StationLookup(private val stationRepository: StationRepository) : (String) -> Station? {
    /**
     * Gives findBySlug a function form; a slug with no station yields null.
     */
    override fun invoke(slug: String): Station? {
        return stationRepository.findBySlug(slug)
    }
}
