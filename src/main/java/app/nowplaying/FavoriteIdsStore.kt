package app.nowplaying

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Holds the confirmed favourite station ids (null until any are confirmed) and a revision that
 * grows with every change. Each change is handed to [persist].
 */
class FavoriteIdsStore(
    seed: Set<Int>?,
    private val persist: (Set<Int>) -> Unit,
) {
    private val ids = MutableStateFlow(seed)
    private val changes = MutableStateFlow(0L)
    val favoriteIds: StateFlow<Set<Int>?> = ids
    val revision: StateFlow<Long> = changes

    /** Changes one confirmed id; while nothing is confirmed yet, there is nothing to change. */
    fun setFavorite(id: Int, favorite: Boolean) {
        val current = ids.value ?: return
        update(if (favorite) current + id else current - id)
    }

    /** Replaces the confirmed ids; true when they changed. */
    fun sync(stationIds: Collection<Int>): Boolean = update(stationIds.toSet())

    private fun update(newIds: Set<Int>): Boolean {
        if (ids.value == newIds) return false
        ids.value = newIds
        changes.value += 1
        persist(newIds)
        return true
    }
}
