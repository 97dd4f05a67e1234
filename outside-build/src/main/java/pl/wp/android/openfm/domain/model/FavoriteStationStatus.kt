/*
 * Pairs a station id with whether that station is a favorite.
 */
package pl.wp.android.openfm.domain.model

data class FavoriteStationStatus(
    val stationId: Int,
    val isFavorite: Boolean
)
