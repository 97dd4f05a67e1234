/*
 * Returns one page of a list as a subList view.
 */
package app.nowplaying

import kotlin.math.min

fun <T> List<T>.paginate(page: Int, pageSize: Int): List<T> {
    if (page < 0 || pageSize <= 0 || isEmpty()) return emptyList()

    // Long math avoids Int overflow, so page 2 with size 10 starts at 20.
    val start = page.toLong() * pageSize.toLong()
    if (start >= size) return emptyList()
    val end = min(start + pageSize.toLong(), size.toLong())
    return subList(start.toInt(), end.toInt())
}
