package app.nowplaying

object QueueNavigator {
    fun <T> selectItems(
        catalogItems: List<T>,
        navigationItems: List<T>,
        current: T?,
        key: (T) -> Any?,
    ): List<T> {
        // Duplicates by key are dropped first. The navigation items (the folder the current item
        // was picked from) win when they are non-empty and contain the current item, or there is
        // no current item; the catalog is next.
        val currentKey = current?.let(key)
        val navigation = navigationItems.distinctBy(key)
        if (navigation.isNotEmpty() && (currentKey == null || navigation.any { key(it) == currentKey })) {
            return navigation
        }

        val catalog = catalogItems.distinctBy(key)
        if (catalog.isNotEmpty() && (currentKey == null || catalog.any { key(it) == currentKey })) {
            return catalog
        }

        // If neither list fits, a one-item list holding current is returned, or an empty list when
        // there is no current item.
        return listOfNotNull(current)
    }

    fun <T> getNavigationItem(
        navigationItems: List<T>,
        current: T?,
        offset: Int,
        key: (T) -> Any?,
    ): T? {
        // An offset of zero or no current item yields null.
        if (offset == 0 || current == null) return null
        val unique = navigationItems.distinctBy(key)
        val currentKey = key(current)
        val currentIndex = unique.indexOfFirst { key(it) == currentKey }
        val targetIndex = PlaybackIndex.resolve(unique.size, currentIndex, offset) ?: return null
        return unique[targetIndex]
    }

    fun <T> getSessionItem(
        sessionItems: List<T>,
        index: Int,
        key: (T) -> Any?,
    ): T? = sessionItems.distinctBy(key).getOrNull(index)

    /**
     * Reports a change when the lists differ or the cached size is stale.
     */
    fun isMediaIdsChanged(
        cachedMediaIds: List<*>,
        requestedMediaIds: List<*>,
        cachedSize: Int,
    ): Boolean = cachedMediaIds != requestedMediaIds || cachedSize != requestedMediaIds.size
}
