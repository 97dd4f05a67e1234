/*
 * Drives the media library service through MediaBrowser connections. It checks what a car
 * connecting sets off, the order of the root and genre folders, how folder children are paged, and
 * the two-step search. Each test starts the service through Host, and the @After hook destroys it.
 * Browsing goes through the children helper, which blocks on the future and reduces the result to
 * media ids.
 */
package pl.wp.android.openfm.media.player_bridge

import androidx.media3.common.MediaItem
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaBrowser
import androidx.media3.session.MediaLibraryService.LibraryParams
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import support.Host

/** Android Auto connects, browses the library and searches it. */
@RunWith(RobolectricTestRunner::class)
class CarBrowseTest {
    /**
     * Runs after every test, so the next test's startMediaService can create a session with the
     * same id again.
     */
    @After
    fun stopService() = Host.stopMediaService()

    /**
     * Host.await pumps the main looper until the future completes. A null value becomes an empty
     * list, so a page past the end compares equal to emptyList. By default it asks for the first
     * page of up to 50 items.
     */
    private fun MediaBrowser.children(parentId: String, page: Int = 0, pageSize: Int = 50): List<String> =
        Host.await(getChildren(parentId, page, pageSize, null)).value.orEmpty().map(MediaItem::mediaId)

    @Test
    fun carConnectLoadsTheCatalogNotifiesTheLibraryAndResumesTheLastStation() {
        Host.startMediaService()
        Host.graph.playbackSessionStore().recordStation("nocny-saksofon")
        Host.graph.playbackSessionStore().setPlaying(true)
        val changed = mutableListOf<String>()
        val phone = Host.connectBrowser("com.example.phone", object : MediaBrowser.Listener {
            override fun onChildrenChanged(browser: MediaBrowser, parentId: String, itemCount: Int, params: LibraryParams?) {
                changed += parentId
            }
        })
        // media3 only delivers onChildrenChanged for parents a browser has subscribed to, so both
        // folders are subscribed before the car connects.
        Host.await(phone.subscribe("open_fm_root", null))
        Host.await(phone.subscribe("favorites", null))
        assertTrue(!Host.graph.androidAutoState().connected.value)

        val car = Host.connectCar()

        Host.waitUntil { car.isPlaying }
        assertTrue(Host.graph.androidAutoState().connected.value)
        assertEquals("station_nocny-saksofon", car.currentMediaItem?.mediaId)
        // containsAll, because other parents may be notified too; only these two must be among
        // them.
        assertTrue(changed.containsAll(listOf("open_fm_root", "favorites")))
    }

    @Test
    fun rootListsFavoritesTheTwoTopGroupsGenresAndOtherGroupsWithStations() {
        Host.startMediaService()
        val car = Host.connectCar()
        assertEquals("open_fm_root", Host.await(car.getLibraryRoot(null)).value?.mediaId)

        // The order is exact: favorites first, then two groups, then the genres section, then the
        // remaining groups.
        assertEquals(
            listOf("favorites", "group_53", "group_6", "section_genres", "group_1", "group_22"),
            car.children("open_fm_root"),
        )
        // These three groups are reached only through section_genres and are absent from the root
        // list above.
        assertEquals(listOf("group_12", "group_9", "group_15"), car.children("section_genres"))
    }

    @Test
    fun foldersArePagedByPageAndPageSize() {
        Host.startMediaService()
        val car = Host.connectCar()

        // Page 1 with size 2 starts at offset 2, so these are the third and fourth children of
        // group_12. Each child id carries its folder after @, so one station can appear in several
        // folders.
        assertEquals(listOf("station_radio-kompas@group_12", "station_leniwa-niedziela@group_12"), car.children("group_12", 1, 2))
        assertEquals(listOf("station_hity-bez-przerwy@favorites", "station_jazzowa-piwnica@favorites"), car.children("favorites"))
        // Page 3 of size 2 starts at offset 6, which is past the end of group_12, and gives no
        // items rather than a failure.
        assertEquals(emptyList<String>(), car.children("group_12", 3, 2))
    }

    @Test
    fun searchReportsTheCountThenReturnsTheStations() {
        Host.startMediaService()
        val counts = mutableListOf<Int>()
        // No package is given, so this is the car's package.
        val car = Host.connectBrowser(listener = object : MediaBrowser.Listener {
            override fun onSearchResultChanged(browser: MediaBrowser, query: String, itemCount: Int, params: LibraryParams?) {
                counts += itemCount
            }
        })

        // search only reports a count, through onSearchResultChanged; the items have to be fetched
        // separately with getSearchResult.
        assertEquals(LibraryResult.RESULT_SUCCESS, Host.await(car.search("saksofon", null)).resultCode)
        Host.waitUntil { counts.isNotEmpty() }
        // Exactly one callback arrives, and its count is 1.
        assertEquals(listOf(1), counts)
        // Search results have no @folder suffix, unlike folder children.
        assertEquals(
            listOf("station_nocny-saksofon"),
            Host.await(car.getSearchResult("saksofon", 0, 10, null)).value?.map(MediaItem::mediaId),
        )
    }
}
