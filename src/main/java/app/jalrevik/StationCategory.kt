/*
 * Category model that refers to stations by integer ids rather than holding Station objects.
 */
package app.jalrevik

data class StationCategory(
    val id: Int,
    val name: String,
    val slug: String,
    val stationIds: List<Int>
)
