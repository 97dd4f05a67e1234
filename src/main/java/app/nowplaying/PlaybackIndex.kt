package app.nowplaying

/** Index arithmetic for stepping through a queue. */
object PlaybackIndex {
    /**
     * The index [offset] steps from [currentIndex], wrapping around both ends; null for an empty
     * queue. Without a current item (-1), forward steps start at the first item and backward
     * steps at the last.
     */
    fun resolve(size: Int, currentIndex: Int, offset: Int): Int? {
        if (size == 0) return null
        val start = if (currentIndex >= 0) currentIndex else if (offset > 0) -1 else size
        return Math.floorMod(start + offset, size)
    }
}
