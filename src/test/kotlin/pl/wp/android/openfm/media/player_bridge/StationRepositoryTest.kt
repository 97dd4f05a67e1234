/*
 * Covers StationRepository and its CatalogData. It tests media id and URL helpers, building a
 * catalog from page data or from legacy groups and channels, and merging standalone stations. It
 * then checks the stub catalog's ordering, search ranking, neighbours and adjacent stations,
 * favourites, and how stream URLs are resolved. The repository comes from the application graph
 * and is refreshed before each test, against the stub server started by Host.
 */
package pl.wp.android.openfm.media.player_bridge

import app.jalrevik.LegacyChannel
import app.jalrevik.LegacyChannelGroup
import app.jalrevik.LegacyChannelParams
import app.jalrevik.RemoteCategory
import app.jalrevik.RemoteStation
import app.jalrevik.Station
import app.jalrevik.StationCategory
import app.jalrevik.StationFallback
import app.nowplaying.StandaloneStationEntry
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.wp.android.openfm.media.player_bridge.StationRepository.CatalogData
import support.Host

/** The station catalog: its sources, merging, ids, search, neighbours, favourites and streams. */
@RunWith(RobolectricTestRunner::class)
class StationRepositoryTest {
    /**
     * JUnit builds a new instance for each test, so the catalog is refreshed once per test before
     * any assertion runs.
     */
    private val repository = Host.graph.stationRepository().also { runBlocking { it.refreshCatalog() } }

    private fun slugs(stations: List<Station>) = stations.map(Station::slug)

    @Test
    fun mediaIdsAndStationPagesRoundTrip() {
        // Ids have the form station_<slug>@<folder>; parsing returns the slug and the folder
        // separately.
        assertEquals("station_pop-ekspres@group_12", StationRepository.buildMediaId("pop-ekspres", "group_12"))
        assertEquals("pop-ekspres", StationRepository.parseMediaIdSlug("station_pop-ekspres@group_12"))
        assertEquals("group_12", StationRepository.parseVariant("station_pop-ekspres@group_12"))
        // An empty folder after @ parses as no folder, and an id without the station_ prefix has
        // no slug.
        assertNull(StationRepository.parseVariant("station_pop-ekspres@"))
        assertNull(StationRepository.parseMediaIdSlug("group_12"))
        // A content type of "radio" maps to the /stacje-radiowe path, and null maps to
        // /stacje-musyczne.
        assertTrue(StationRepository.buildUrl("fala-polnocy", "radio").endsWith("/stacje-radiowe/fala-polnocy"))
        assertTrue(StationRepository.buildUrl("pop-ekspres", null).endsWith("/stacje-muzyczne/pop-ekspres"))
    }

    @Test
    fun pageDataCatalogDropsPremiumStationsAndEmptiedCategories() {
        val fallback = StationFallback(
            stations = mapOf(
                "1" to RemoteStation(1, "One", "one"),
                "2" to RemoteStation(2, "Two", "two", premium = true),
                "3" to RemoteStation(3, "Three", "three"),
            ),
            categories = listOf(
                RemoteCategory(10, "A", "a", listOf(1, 2)),
                RemoteCategory(20, "B", "b", listOf(2)),
                RemoteCategory(30, "C", "c", listOf(3, 1)),
            ),
            liked = listOf(3),
        )

        val catalog = CatalogData.fromFallback(fallback)

        // Category B held only the premium station, so it disappears. A keeps station 1 alone, and
        // C keeps its own order, 3 then 1.
        assertEquals(listOf(StationCategory(10, "A", "a", listOf(1)), StationCategory(30, "C", "c", listOf(3, 1))), catalog.categories)
        assertEquals(setOf(1, 3), catalog.stations.map(Station::id).toSet())
        // Station 1 is listed under both A and C, and its primary category comes out as 30.
        assertEquals(30, catalog.stations.first { it.id == 1 }.primaryCategoryId)
        // The liked list becomes a set of ids.
        assertEquals(setOf(3), catalog.likedStationIds)
    }

    @Test
    fun legacyCatalogGroupsStationsByTheirPrimaryGroupInPriorityOrder() {
        val catalog = CatalogData.fromGroupsAndChannels(
            groups = listOf(LegacyChannelGroup("9", "Rock / Metal"), LegacyChannelGroup("x", "Bad"), LegacyChannelGroup("4", "Empty")),
            channels = listOf(
                LegacyChannel("1", "Low", "low", groupId = "9", params = LegacyChannelParams(attractivenessPrio = 1)),
                LegacyChannel("2", "High", "high", groupId = "9", params = LegacyChannelParams(recommendedPrio = 5)),
                LegacyChannel("n", "Not numeric", "nn", groupId = "9"),
            ),
        )

        // Group "x" is dropped because its id is not numeric, and group "4" because no channel is
        // in it. Channel "n" is skipped for its non-numeric id. The slug is built from the name,
        // and station 2, with recommendedPrio 5, ranks above station 1, with attractivenessPrio 1.
        assertEquals(listOf(StationCategory(9, "Rock / Metal", "rock-metal", listOf(2, 1))), catalog.categories)
        // The station list keeps the input order, whatever the ranking inside the category.
        assertEquals(listOf("low", "high"), slugs(catalog.stations))
    }

    @Test
    fun standaloneStationsOverrideStreamsAndJoinTheRadioGroup() {
        val catalog = CatalogData(
            categories = listOf(StationCategory(6, "Stacje Radiowe", "stacje-radiowe", listOf(1))),
            stations = listOf(Station(1, "One", "one", streamUrl = "https://a/one", contentType = "RADIO")),
            likedStationIds = emptySet(),
        )
        val standalone = mapOf(
            "one" to StandaloneStationEntry(1, "One", "one", "https://b/one", contentType = "MUSIC"),
            "new" to StandaloneStationEntry(7, "New", "new", "https://b/new"),
        )

        val merged = catalog.mergeStandaloneStations(standalone)

        // The standalone entry replaces the stream URL but keeps the catalog's content type.
        assertEquals("https://b/one", merged.stations.first().streamUrl)
        assertEquals("RADIO", merged.stations.first().contentType)
        // The new station is appended to category 6, after the existing station.
        assertEquals(listOf(1, 7), merged.categories.single().stationIds)
        assertEquals(6, merged.stations.last().primaryCategoryId)
        val withoutRadioGroup = catalog.copy(categories = emptyList()).mergeStandaloneStations(standalone)
        // When no radio group exists, one is created with id -9000, holding only the station new
        // to the catalog.
        assertEquals(StationCategory(-9000, "Stacje Radiowe", "stacje-radiowe", listOf(7)), withoutRadioGroup.categories.single())
    }

    @Test
    fun theStubCatalogIsMergedSortedAndIndexed() {
        // Categories come out in a fixed order, not in order of id.
        assertEquals(listOf(53, 1, 6, 12, 9, 15, 22), repository.categories.map(StationCategory::id))
        assertEquals(listOf("fala-polnocy", "hity-bez-przerwy", "radio-kompas"), slugs(repository.stations.take(3)))
        // This slug is in the stub data but never reaches the merged catalog.
        assertFalse("zlota-kolekcja" in slugs(repository.stations))
        assertEquals("Radio Latarnia", repository.findStationBySlug("radio-latarnia")?.name)
        // Groups are looked up by their numeric id passed as a string.
        assertEquals(listOf("miejskie-fale", "radio-latarnia"), slugs(repository.stationsInGroup("6")).takeLast(2))
    }

    @Test
    fun searchRanksExactSlugThenNamePrefixThenFavoritesAndMatchesCategories() {
        // For "pop" the exact slug comes first, followed by the other matches in the order of the
        // test's name.
        assertEquals(listOf("pop-ekspres", "hity-bez-przerwy", "radio-kompas", "lato-w-miescie", "leniwa-niedziela", "poranna-kawa"), slugs(repository.search("pop")))
        // The query is trimmed and compared without regard to case.
        assertEquals(listOf("radio-kompas"), slugs(repository.search(" Radio-KOMPAS ")))
        assertEquals(listOf("nocny-saksofon"), slugs(repository.search("saks")))
        // A blank query returns the first 30 stations of the catalog.
        assertEquals(repository.stations.take(30), repository.search(" "))
    }

    @Test
    fun neighboursWrapWithinTheStationsGroupAndFoldersAreUsedOnlyWhenTheyHoldTheStation() {
        val jazz = repository.findStationBySlug("jazzowa-piwnica")!!
        // Without a folder, the station's own group is used, and the station itself is included.
        assertEquals(listOf("jazzowa-piwnica", "leniwa-niedziela", "miejskie-fale", "poranna-kawa"), slugs(repository.relatedStations(jazz)))
        assertEquals(listOf("jazzowa-piwnica", "nocny-saksofon"), slugs(repository.relatedStations(jazz, "group_15")))
        // group_12 does not hold this station, so the result is the same as with no folder.
        assertEquals(slugs(repository.relatedStations(jazz)), slugs(repository.relatedStations(jazz, "group_12")))
        // Steps wrap around the four-station group: -1 from the first gives the last, and +5 from
        // index 3 gives (3 + 5) mod 4 = 0.
        assertEquals("poranna-kawa", repository.findAdjacentStation("jazzowa-piwnica", -1)?.slug)
        assertEquals("jazzowa-piwnica", repository.findAdjacentStation("poranna-kawa", 5)?.slug)
        // An unknown slug has no neighbours, so the result is null.
        assertNull(repository.findAdjacentStation("no-such", 1))
    }

    @Test
    fun favoritesComeFromThePageOnceConfirmedAndFromHeartsInTheCar() {
        // The initial favourites come from the page's liked list.
        assertEquals(listOf("hity-bez-przerwy", "jazzowa-piwnica"), slugs(repository.favoriteStations()))
        assertTrue(repository.setFavorite("pop-ekspres", true))
        // An unknown slug cannot be favourited and returns false.
        assertFalse(repository.setFavorite("no-such", true))
        assertTrue(repository.isFavoriteSlug("pop-ekspres"))

        // Returns true when the synced list changes the favourites, and false when the same list
        // is synced again.
        assertTrue(runBlocking { repository.syncWebFavorites(listOf(110)) })
        assertFalse(runBlocking { repository.syncWebFavorites(listOf(110)) })
        // The synced list replaces the page's earlier favourites, while the heart set on
        // pop-ekspres stays.
        assertEquals(listOf("nocny-saksofon", "pop-ekspres"), slugs(repository.favoriteStations()))
        repository.setFavorite("nocny-saksofon", false)
        assertEquals(listOf("pop-ekspres"), slugs(repository.favoriteStations()))
    }

    @Test
    fun streamsGetATokenOrFollowTheirRedirectOrStayAsTheyAre() = runBlocking {
        val base = Host.server.baseUrl()
        val native = repository.resolveStationStream(repository.findStationBySlug("pop-ekspres")!!)!!
        // A tokenised stream gets a t= query of 16 hex characters.
        assertTrue(native, native.matches(Regex("$base/stream/pop-ekspres.wav\\?t=[0-9a-f]{16}")))
        // A redirecting stream resolves to the URL it redirects to, without a token.
        assertEquals("$base/stream/radio-wiatrak.wav", repository.resolveStationStream(repository.findStationBySlug("radio-wiatrak")!!))
        assertEquals("https://x/live?t=1", repository.resolveStationStream(Station(1, "T", "t", streamUrl = "https://x/live?t=1")))
        // A blank stream URL resolves to null.
        assertNull(repository.resolveStationStream(Station(1, "T", "t", streamUrl = " ")))
    }
}
