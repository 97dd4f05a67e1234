/*
 * Tests the plain logic behind now-playing data and station queues, without Android or
 * Robolectric. The playlist JSON parser is checked, and so is the repository's cache, driven by a
 * fake fetch function and a fake clock to show when it fetches again. QueueNavigator's rules are
 * checked for choosing a queue, stepping through it with wrap-around, and finding items. paginate
 * is checked for slicing lists into pages. Each queue test uses the identity function as the key,
 * so items are compared as plain strings.
 */
package app.nowplaying

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Now-playing parsing and caching, queue selection and stepping, and paging. */
class NowPlayingAndQueueTest {
    @Test
    fun playlistKeepsNumericSlotsWithATitleAndDecodesEscapes() {
        // Only numeric keys whose title is not blank are kept. "07" parses to 7 and, coming later,
        // replaces the entry for "7".
        val songs = OpenFMNowPlayingRepository.parsePlaylist(
            """{"7":{"currentSong":{"title":" G\\u00f3ry ","artist":"  "}},"x":{"currentSong":{"title":"A"}},
               "8":{"currentSong":{"title":" "}},"9":{},"07":{"currentSong":{"title":"Later","artist":"B"}}}""",
        )
        assertEquals(mapOf(7 to NowPlayingSong("Later", "B")), songs)
        // On its own, entry 7 has its title trimmed and its escape decoded, and its blank artist
        // becomes null.
        assertEquals(NowPlayingSong("Góry", null), OpenFMNowPlayingRepository.parsePlaylist("""{"7":{"currentSong":{"title":" G\\u00f3ry ","artist":"  "}}}""")[7])
    }

    @Test
    fun playlistIsFetchedAtMostOnceIn25SecondsAndAFailureIsRetried() = runBlocking {
        // now acts as the fake clock, fetches counts calls and fail makes the next fetch throw.
        var now = 0L
        var fetches = 0
        var fail = false
        val repository = OpenFMNowPlayingRepository(
            fetchText = { fetches++; if (fail) error("down") else """{"1":{"currentSong":{"title":"S$fetches"}}}""" },
            elapsedRealtime = { now },
        )

        assertEquals("S1", repository.currentSong(1)?.title)
        now = 24_999
        // At 24_999 ms the cached playlist is still used and nothing is fetched.
        assertEquals("S1", repository.currentSong(1)?.title)
        now = 25_000
        fail = true
        // At 25_000 ms the cache has expired, so the second fetch runs and its exception reaches
        // the caller.
        assertTrue(runCatching { repository.currentSong(1) }.isFailure)
        fail = false
        // The failure was not cached, so the third fetch runs and returns S3.
        assertEquals("S3", repository.currentSong(1)?.title)
        // Station 2 is not in the fresh playlist, so the result is null without another fetch; the
        // count stays at 3.
        assertNull(repository.currentSong(2))
        assertEquals(3, fetches)
    }

    @Test
    fun queueIsTheFolderHoldingTheStationElseTheCatalogElseTheStationAlone() {
        val key = { s: String -> s }
        // The folder holding "c" is chosen and its duplicate "b" is dropped.
        assertEquals(listOf("b", "c"), QueueNavigator.selectItems(listOf("a", "b", "c"), listOf("b", "c", "b"), "c", key))
        // "c" is not in the folder, so the whole catalog is used.
        assertEquals(listOf("a", "b", "c"), QueueNavigator.selectItems(listOf("a", "b", "c"), listOf("x"), "c", key))
        // "z" is in neither list, so the queue is "z" alone.
        assertEquals(listOf("z"), QueueNavigator.selectItems(listOf("a"), listOf("x"), "z", key))
        assertEquals(emptyList<String>(), QueueNavigator.selectItems(emptyList(), emptyList(), null, key))
        // With no current item, the folder list is returned.
        assertEquals(listOf("x"), QueueNavigator.selectItems(listOf("a"), listOf("x"), null, key))
    }

    @Test
    fun stepsWrapAroundTheQueue() {
        val key = { s: String -> s }
        // Stepping past the end wraps to the start, and stepping before the start wraps to the
        // end.
        assertEquals("a", QueueNavigator.getNavigationItem(listOf("a", "b", "c"), "c", 1, key))
        assertEquals("c", QueueNavigator.getNavigationItem(listOf("a", "b", "c"), "a", -1, key))
        // With an unknown current item, next gives the first item and previous gives the last.
        assertEquals("a", QueueNavigator.getNavigationItem(listOf("a", "b"), "z", 1, key))
        assertEquals("b", QueueNavigator.getNavigationItem(listOf("a", "b"), "z", -1, key))
        // A step of 0 gives null, and so does an empty list.
        assertNull(QueueNavigator.getNavigationItem(listOf("a"), "a", 0, key))
        assertNull(QueueNavigator.getNavigationItem(emptyList(), "a", 1, key))
        // The duplicate "a" is removed before indexing, so index 1 is "b".
        assertEquals("b", QueueNavigator.getSessionItem(listOf("a", "a", "b"), 1, key))
        // The same ids count as changed when the third argument is 2, and not when it is 1.
        assertTrue(QueueNavigator.isMediaIdsChanged(listOf("a"), listOf("a"), 2))
        assertFalse(QueueNavigator.isMediaIdsChanged(listOf("a"), listOf("a"), 1))
    }

    @Test
    fun pagesAreSlicesAndOutOfRangePagesAreEmpty() {
        val items = (1..5).toList()
        // Pages are numbered from zero: page 1 of size 2 is [3, 4], and the last page can be
        // shorter.
        assertEquals(listOf(3, 4), items.paginate(1, 2))
        assertEquals(listOf(5), items.paginate(2, 2))
        assertEquals(emptyList<Int>(), items.paginate(3, 2))
        assertEquals(emptyList<Int>(), items.paginate(-1, 2))
        assertEquals(emptyList<Int>(), items.paginate(0, 0))
        // MAX_VALUE times MAX_VALUE would overflow an Int, yet the result is still empty.
        assertEquals(emptyList<Int>(), items.paginate(Int.MAX_VALUE, Int.MAX_VALUE))
    }
}
