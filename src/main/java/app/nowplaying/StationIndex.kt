package app.nowplaying

import app.jalrevik.RemoteCategory

/** Maps each station id to the ordered list of ids of the categories that contain it. */
fun buildStationIndex(categories: List<RemoteCategory>): Map<Int, List<Int>> {
    // A LinkedHashMap keeps stations in the order they are first seen.
    val index = LinkedHashMap<Int, MutableList<Int>>()
    for (category in categories) {
        for (stationId in category.stations) {
            val categoryIds = index.getOrPut(stationId) { mutableListOf() }
            // A station listed twice in one category still records that category once.
            if (!categoryIds.contains(category.id)) {
                categoryIds.add(category.id)
            }
        }
    }
    return index
}
