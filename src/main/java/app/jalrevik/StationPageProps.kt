/*
 * Serializable wrapper around the fallback; a missing fallback key decodes as an empty
 * StationFallback.
 */
package app.jalrevik

import kotlinx.serialization.Serializable

@Serializable
data class StationPageProps(
    val fallback: StationFallback = StationFallback()
)
