/*
 * Serializable bundle whose fields all default to empty, so absent keys still decode, and whose
 * stations are keyed by string.
 */
package app.jalrevik

import kotlinx.serialization.Serializable

@Serializable
data class StationFallback(
    val stations: Map<String, RemoteStation> = emptyMap(),
    val categories: List<RemoteCategory> = emptyList(),
    val liked: List<Int> = emptyList()
)
