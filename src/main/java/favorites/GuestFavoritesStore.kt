package favorites

import android.content.SharedPreferences

/**
 * Favourite stations kept on the device: slugs hearted in the car, and the station ids last
 * confirmed by the web UI (null until the web UI has confirmed any).
 */
class GuestFavoritesStore(private val preferences: SharedPreferences) {
    val favoriteIds: Set<Int>?
        get() = preferences.getStringSet(KEY_WEB_IDS, null)?.mapNotNull(String::toIntOrNull)?.toSet()

    fun setWebFavoriteStationIds(ids: Set<Int>) {
        preferences.edit().putStringSet(KEY_WEB_IDS, ids.map(Int::toString).toSet()).apply()
    }

    fun isFavorite(slug: String): Boolean = slug in slugs()

    fun setFavorite(slug: String, favorite: Boolean) {
        val updated = if (favorite) slugs() + slug else slugs() - slug
        preferences.edit().putStringSet(KEY_SLUGS, updated).apply()
    }

    private fun slugs(): Set<String> = preferences.getStringSet(KEY_SLUGS, null).orEmpty()

    private companion object {
        const val KEY_SLUGS = "guest_favorite_station_slugs"
        const val KEY_WEB_IDS = "web_favorite_station_ids"
    }
}
