package app.nowplaying

import app.jalrevik.Station

/** A standalone station: its own stream URL, merged into the catalog or added to it. */
data class StandaloneStationEntry(
    val id: Int,
    val name: String,
    val slug: String,
    val streamUrl: String,
    val contentType: String? = null,
) {
    fun toStation(primaryCategoryId: Int?): Station =
        Station(
            id = id,
            name = name,
            slug = slug,
            streamUrl = streamUrl,
            contentType = contentType,
            primaryCategoryId = primaryCategoryId,
            categoryIds = listOfNotNull(primaryCategoryId),
        )
}
