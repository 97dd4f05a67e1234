/*
 * Loads a radio station catalog over HTTP and keeps it in memory for lookups, navigation, search,
 * favorites and stream URL resolution. refreshCatalog tries a Next.js page data source first, then
 * a legacy JSON endpoint, and finally a hardcoded fallback. Every catalog it applies is merged
 * with a separate standalone station list, sorted, and indexed by id and slug through
 * applyCatalog. A Mutex serializes refreshCatalog and syncWebFavorites, while the lookup methods
 * read the current lists without locking. Until refreshCatalog has run, the lookups return empty
 * results or null. Favorites combine a per-id store with a guest store keyed by slug. Companion
 * helpers build station URLs and media ids of the form station_<slug>@<variant>.
 */
package pl.wp.android.openfm.media.player_bridge

import android.util.Log
import favorites.GuestFavoritesStore
import config.HostConfig
import io.sentry.android.core.SentryLogcatAdapter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import app.jalrevik.LegacyChannel
import app.jalrevik.LegacyChannelGroup
import app.jalrevik.LegacyStationsResponse
import app.jalrevik.RemoteCategory
import app.jalrevik.RemoteStation
import app.jalrevik.StandaloneStation
import app.jalrevik.Station
import app.jalrevik.StationCategory
import app.jalrevik.StationFallback
import app.jalrevik.StationPageResponse
import app.jalrevik.StreamTokenResponse
import app.nowplaying.FavoriteIdsStore
import app.nowplaying.StreamUrls
import app.nowplaying.StandaloneStationEntry
import app.nowplaying.buildStationIndex

/**
 * applyCatalog replaces the station list, the category list and both indexes together, so readers
 * see either the old catalog or the new one, but the indexes match the lists only after
 * applyCatalog has finished.
 */
class StationRepository(
    private val json: Json,
    private val hostConfig: HostConfig,
    private val guestFavoritesStore: GuestFavoritesStore,
) {
    /**
     * Held only by refreshCatalog and syncWebFavorites, so two refreshes cannot fetch and apply at
     * the same time.
     */
    private val mutex = Mutex()
    /**
     * Zero means nothing has been applied yet. It is set after a successful fetch and after
     * loading the fallback, but not when a fetch fails while older stations are still present.
     */
    private var lastFetchMillis = 0L

    var stations: List<Station> = emptyList()
        private set

    var categories: List<StationCategory> = emptyList()
        private set

    /**
     * Both maps are rebuilt by associateBy from the sorted stations, so if two stations share a
     * slug or an id, the one that sorts later wins.
     */
    private var stationsBySlug: Map<String, Station> = emptyMap()
    private var stationsById: Map<Int, Station> = emptyMap()
    /**
     * The liked ids from the last applied catalog. They are read only when the favorite store has
     * not yet produced a value.
     */
    private var favoriteIds: Set<Int> = emptySet()
    /**
     * Seeded with the guest store's favorite ids. Its callback forwards each id set it is given to
     * setWebFavoriteStationIds on the guest store.
     */
    private val favoriteStore = FavoriteIdsStore(guestFavoritesStore.favoriteIds) {
        guestFavoritesStore.setWebFavoriteStationIds(it)
    }
    /**
     * A null value means no confirmed set is known yet, and currentFavoriteIds then falls back to
     * favoriteIds.
     */
    val favoriteIdsState: StateFlow<Set<Int>?> = favoriteStore.favoriteIds
    private val favoriteRevision: StateFlow<Long> = favoriteStore.revision

    /**
     * Stations fetched at time T are reused without network calls until T plus one hour. A call at
     * T+30 min returns true at once, while a call at T+61 min fetches again. Standalone stations
     * are always fetched before the catalog so that both the fetched catalog and the fallback
     * catalog can be merged with them. The result is true whenever any stations are loaded, even
     * stale ones.
     */
    suspend fun refreshCatalog(): Boolean = mutex.withLock {
        val now = System.currentTimeMillis()
        if (stations.isNotEmpty() && now - lastFetchMillis < CATALOG_TTL_MS) return true

        // This call never throws, because on any failure it returns the hardcoded standalone map.
        val standaloneStations = fetchStandaloneStations()
        val catalog = fetchCatalog()

        if (catalog != null) {
            applyCatalog(catalog, standaloneStations)
            lastFetchMillis = now
            Log.i(TAG, "Fetched ${stations.size} stations in ${categories.size} categories")
            return true
        }

        SentryLogcatAdapter.e(TAG, "All catalog fetches failed, using fallback stations")
        // Stations already in memory are kept in preference to the fallback. Because
        // lastFetchMillis stays old in that case, the next call tries the network again.
        if (stations.isEmpty()) {
            loadFallbackCatalog(standaloneStations)
        }

        return stations.isNotEmpty()
    }

    fun hasStations(): Boolean = stations.isNotEmpty()

    /**
     * Stations come back in the category's stationIds order. Ids missing from stationsById are
     * skipped, and a non-numeric or unknown group id gives an empty list.
     */
    fun stationsInGroup(groupId: String): List<Station> {
        val id = groupId.toIntOrNull() ?: return emptyList()
        val category = categories.firstOrNull { it.id == id } ?: return emptyList()
        if (category.stationIds.isEmpty()) return emptyList()
        return category.stationIds.mapNotNull { stationsById[it] }
    }

    /**
     * preferredGroupId is either "favorites" or "group_<numeric id>", and any other value uses no
     * group. The chain ends in listOf(station), so the result is never empty. For example,
     * "group_9" for a station that is not in category 9 falls through to the station's primary
     * category, then to all stations.
     */
    fun relatedStations(station: Station, preferredGroupId: String? = null): List<Station> {
        val groupStations = when {
            preferredGroupId == "favorites" -> favoriteStations()
            preferredGroupId != null && preferredGroupId.startsWith("group_") -> {
                stationsInGroup(preferredGroupId.removePrefix("group_"))
            }
            else -> {
                emptyList()
            }
        }

        // The requested group is only used when it actually contains the station.
        val include = groupStations.any { it.slug == station.slug }
        val related = if (include) groupStations else emptyList()
        return related.ifEmpty { stationsInSameGroup(station) }.ifEmpty { listOf(station) }
    }

    fun findStationBySlug(slug: String): Station? = stationsBySlug[slug]

    /**
     * Only the sign of delta matters: zero or positive moves forward one place, and negative moves
     * back one. No preferred group is passed, so the neighbours come from the station's primary
     * category or from the whole catalog. With three related stations, index 2 and delta 1 give
     * wrapIndex(3, 3) = 0.
     */
    fun findAdjacentStation(currentSlug: String, delta: Int): Station? {
        val currentStation = findStationBySlug(currentSlug) ?: return null
        val related = relatedStations(currentStation)
        if (related.isEmpty()) return currentStation

        val currentIndex = related.indexOfFirst { it.slug == currentStation.slug }
        // The primary category may not list the current station, and then navigation jumps to the
        // last station in it.
        if (currentIndex == -1) return related.last()

        return related[wrapIndex(currentIndex + if (delta >= 0) 1 else -1, related.size)]
    }

    fun isFavorite(station: Station): Boolean {
        // A station counts as a favorite if its id is in the current id set or its slug is in the
        // guest store.
        return currentFavoriteIds().contains(station.id) || guestFavoritesStore.isFavorite(station.slug)
    }

    fun isFavoriteSlug(slug: String): Boolean {
        val station = findStationBySlug(slug)
        // A slug unknown to the catalog is still checked against the guest store alone.
        return if (station != null) isFavorite(station) else guestFavoritesStore.isFavorite(slug)
    }

    /**
     * A blank query returns the first 30 stations, which are already in stationOrder because
     * applyCatalog sorts them.
     */
    fun search(query: String): List<Station> {
        if (query.isBlank()) return stations.take(MAX_SEARCH_RESULTS)

        val normalizedQuery = query.trim().lowercase()
        val nameMatches = stations.filter { it.name.lowercase().contains(normalizedQuery) }
        val matchingCategoryIds = categories
            .filter { it.name.lowercase().contains(normalizedQuery) }
            .map(StationCategory::id)
            .toSet()
        // A station also matches when its primary category or any of its categories has a name
        // containing the query.
        val categoryMatches = stations.filter { station ->
            (station.primaryCategoryId in matchingCategoryIds) || station.categoryIds.any(matchingCategoryIds::contains)
        }

        // The list joins an exact slug match, name matches and category matches, and distinctBy
        // keeps the first entry for each slug. The sort ranks exact slug, then name prefix, then
        // favorites, then stationOrder. For the query "Eska", "EskaRock" starts with "eska" and so
        // ranks above "Radio ESKA", which only contains it.
        return (listOfNotNull(stations.firstOrNull { it.slug == normalizedQuery }) + nameMatches + categoryMatches)
            .distinctBy(Station::slug)
            .sortedWith(
                compareByDescending<Station> { it.slug == normalizedQuery }
                    .thenByDescending { it.name.lowercase().startsWith(normalizedQuery) }
                    .thenByDescending { isFavorite(it) }
                    .then(stationOrder),
            )
            .take(MAX_SEARCH_RESULTS)
    }

    /**
     * An unknown slug changes nothing and returns false. A known slug is written to the guest
     * store by slug and to the id store by station id.
     */
    fun setFavorite(slug: String, isFavorite: Boolean): Boolean {
        val station = findStationBySlug(slug) ?: return false
        guestFavoritesStore.setFavorite(station.slug, isFavorite)
        favoriteStore.setFavorite(station.id, isFavorite)
        return true
    }

    /**
     * Runs under the same mutex as refreshCatalog and returns the store's changed flag.
     * joinToString with limit = 10 logs at most ten ids before truncating.
     */
    suspend fun syncWebFavorites(stationIds: Collection<Int>): Boolean = mutex.withLock {
        val changed = favoriteStore.sync(stationIds)
        val confirmedIds = favoriteIdsState.value ?: emptySet()
        Log.i(
            TAG,
            "Confirmed WebView favorites changed=$changed revision=${favoriteRevision.value} " +
                "count=${confirmedIds.size} ids=${confirmedIds.joinToString(limit = 10)}",
        )
        changed
    }

    /**
     * A missing or blank stream URL gives null. URLs that contain "t=" or that StreamUrls does not
     * treat as native skip the token request. Otherwise a non-blank token from the token endpoint
     * is used in place of the URL, and the original URL is used when the token request fails.
     */
    suspend fun resolveStationStream(station: Station): String? {
        val streamUrl = station.streamUrl?.takeIf(String::isNotBlank) ?: return null
        if ("t=" in streamUrl) return resolveStreamUrl(streamUrl)
        if (!StreamUrls.isNativeStreamUrl(streamUrl)) return resolveStreamUrl(streamUrl)
        val token = fetchStreamToken(streamUrl)
        return resolveStreamUrl(token ?: streamUrl)
    }

    /**
     * liked ids are empty here, but the standalone stations are still merged in. Setting
     * lastFetchMillis makes the fallback last for one TTL before the network is tried again.
     */
    private fun loadFallbackCatalog(standaloneStations: Map<String, StandaloneStationEntry>) {
        applyCatalog(
            catalog = CatalogData(
                categories = fallbackCategories,
                stations = fallbackStations,
                likedStationIds = emptySet(),
            ),
            standaloneStations = standaloneStations,
        )
        lastFetchMillis = System.currentTimeMillis()
        Log.i(TAG, "Loaded ${stations.size} hardcoded fallback stations")
    }

    private fun stationsInSameGroup(currentStation: Station): List<Station> {
        // A station without a primary category, or whose category lists no known stations, gets
        // the whole catalog as its group.
        val categoryId = currentStation.primaryCategoryId ?: return stations
        return stationsInGroup(categoryId.toString()).ifEmpty { stations }
    }

    private suspend fun fetchStandaloneStations(): Map<String, StandaloneStationEntry> {
        // Any exception, including an empty playable result, makes the method return
        // fallbackStandalone.
        return try {
            val response = fetchUrl(STANDALONE_STATIONS_URL)
            // A linked map keeps the API order. A repeated slug overwrites the earlier entry's
            // value but keeps its position.
            val result = linkedMapOf<String, StandaloneStationEntry>()
            val stations = json.decodeFromString<List<StandaloneStation>>(response)
            for (station in stations.filter { isPlayableStation(it) }) {
                // The name comes from the fallback map when the slug is there, and otherwise from
                // the slug itself. For example, "rock-classics" becomes "Rock Classics".
                result[station.slug] = StandaloneStationEntry(
                    id = station.id,
                    name = fallbackStandalone[station.slug]?.name ?: humanizeSlug(station.slug),
                    slug = station.slug,
                    streamUrl = station.streamUrl,
                )
            }
            if (result.isEmpty()) error("Standalone stations API returned no playable stations")
            Log.i(TAG, "Fetched ${result.size} standalone stations")
            result
        } catch (error: Exception) {
            SentryLogcatAdapter.w(TAG, "Standalone stations fetch failed, using fallback", error)
            fallbackStandalone
        }
    }

    private fun applyCatalog(
        catalog: CatalogData,
        standaloneStations: Map<String, StandaloneStationEntry>,
    ) {
        // The merge comes first so that injected stations are included in the sort, in both
        // indexes and in the category reordering.
        val mergedCatalog = catalog.mergeStandaloneStations(standaloneStations)
        categories = reorderAutoCategories(mergedCatalog.categories)
        stations = mergedCatalog.stations.sortedWith(stationOrder)
        stationsById = stations.associateBy(Station::id)
        stationsBySlug = stations.associateBy(Station::slug)
        favoriteIds = mergedCatalog.likedStationIds
    }

    /**
     * likedStationIds holds the catalog's own liked ids and is carried through the merge
     * unchanged.
     */
    data class CatalogData(
        val categories: List<StationCategory>,
        val stations: List<Station>,
        val likedStationIds: Set<Int>,
    ) {
        /**
         * Catalog stations whose slug is in the standalone map take its stream URL and keep their
         * own contentType unless that is null. A slug counts as overridden only when the URL
         * actually changed. Standalone entries with no catalog match are appended as new stations.
         */
        fun mergeStandaloneStations(standaloneStations: Map<String, StandaloneStationEntry>): CatalogData {
            val patched = mutableListOf<String>()
            val overridden = mutableListOf<String>()
            val mergedStations = stations.map { station ->
                val override = standaloneStations[station.slug]
                if (override != null) {
                    patched += station.slug
                    if (station.streamUrl != override.streamUrl) {
                        overridden += station.slug
                    }
                    station.copy(
                        streamUrl = override.streamUrl,
                        contentType = station.contentType ?: override.contentType,
                    )
                } else {
                    station
                }
            }

            // Each new station is given the id of the radio category, if one is found.
            // mergeGroupStations then places all injected ids in the category named by the first
            // injected station's primaryCategoryId.
            val injected = standaloneStations.values
                .filter { standalone -> mergedStations.none { it.slug == standalone.slug } }
                .map { standalone ->
                    standalone.toStation(findRadioGroupId(categories))
                }

            val categoriesToMerge = mergeGroupStations(categories, injected)

            if (patched.isNotEmpty() || injected.isNotEmpty()) {
                val details = buildString {
                    append("Applied standalone stations")
                    if (patched.isNotEmpty()) append(" patched=${patched.joinToString()}")
                    if (overridden.isNotEmpty()) append(" overridden=${overridden.joinToString()}")
                    if (injected.isNotEmpty()) append(" injected=${injected.joinToString { it.slug }}")
                }
                Log.i(TAG, details)
            }

            return copy(
                categories = categoriesToMerge,
                stations = mergedStations + injected,
            )
        }

        companion object {
            /**
             * Premium stations are dropped first. Categories then keep only ids of surviving
             * stations, and a category left with none is dropped. Stations are keyed by id, so a
             * repeated id keeps the last station. Category ids per station come from
             * buildStationIndex, looked up by station id.
             */
            fun fromFallback(fallback: StationFallback): CatalogData {
                val stationIndex = buildStationIndex(fallback.categories)
                val stations = fallback.stations.values
                    .filterNot(RemoteStation::premium)
                    .associate { remote ->
                        val categoryIds = stationIndex[remote.id].orEmpty()
                        remote.id to remote.toStation(categoryIds)
                    }

                val categories = fallback.categories.mapNotNull { group ->
                    group.stations
                        .filter(stations::containsKey)
                        .takeIf(List<Int>::isNotEmpty)
                        ?.let { validStationIds -> group.toCategory(validStationIds) }
                }

                return CatalogData(
                    categories = categories,
                    stations = stations.values.toList(),
                    likedStationIds = fallback.liked.toSet(),
                )
            }

            /**
             * Channels with a non-numeric id are dropped. A non-numeric group id leaves the
             * station with a null primary category, so it stays in the catalog but appears in no
             * category.
             */
            fun fromGroupsAndChannels(
                groups: List<LegacyChannelGroup>,
                channels: List<LegacyChannel>,
            ): CatalogData {
                val stations = channels
                    .mapNotNull { channel ->
                        val primaryCategoryId = channel.groupId.toIntOrNull()
                        val stationId = channel.id.toIntOrNull() ?: return@mapNotNull null
                        Station(
                            id = stationId,
                            name = channel.name,
                            slug = channel.slug,
                            logoUrl = channel.logo?.url,
                            primaryCategoryId = primaryCategoryId,
                            categoryIds = channel.groupIds,
                            attractivenessPriority = channel.params?.attractivenessPrio ?: 0,
                            recommendedPriority = channel.params?.recommendedPrio ?: 0,
                        )
                    }

                // Category membership uses only each station's primary category, not groupIds, and
                // ids are ordered by stationOrder.
                val stationsByCategory = stations.groupBy(Station::primaryCategoryId)
                val categories = groups.mapNotNull { group ->
                    val categoryId = group.id.toIntOrNull() ?: return@mapNotNull null
                    val stationIds = stationsByCategory[categoryId]
                        .orEmpty()
                        .sortedWith(stationOrder)
                        .map(Station::id)

                    if (stationIds.isEmpty()) {
                        null
                    } else {
                        StationCategory(
                            id = categoryId,
                            name = group.name,
                            slug = slugify(group.name),
                            stationIds = stationIds,
                        )
                    }
                }

                return CatalogData(
                    categories = categories,
                    stations = stations,
                    likedStationIds = emptySet(),
                )
            }
        }
    }

    private suspend fun fetchCatalog(): CatalogData? {
        // null is returned only when both sources fail, and the legacy endpoint is requested only
        // after the Next.js path has failed.
        return fetchNextJsCatalog() ?: fetchLegacyCatalog()
    }

    private suspend fun fetchNextJsCatalog(): CatalogData? {
        return try {
            // Two requests are made: the HTML page supplies the buildId, which is needed to form
            // the data URL.
            val buildId = extractBuildId(fetchUrl(STATIONS_PAGE_URL))
            val jsonText = fetchUrl(nextDataUrl(buildId))
            CatalogData.fromFallback(json.decodeFromString<StationPageResponse>(jsonText).pageProps.fallback)
        } catch (error: Exception) {
            SentryLogcatAdapter.w(TAG, "Next.js catalog fetch failed", error)
            null
        }
    }

    private suspend fun fetchLegacyCatalog(): CatalogData? {
        return try {
            val response = json.decodeFromString<LegacyStationsResponse>(fetchUrl(LEGACY_STATIONS_URL))
            CatalogData.fromGroupsAndChannels(response.groups, response.channels)
        } catch (error: Exception) {
            SentryLogcatAdapter.w(TAG, "Legacy catalog fetch failed", error)
            null
        }
    }

    private suspend fun fetchStreamToken(streamUrl: String): String? {
        return try {
            // The stream URL is form-encoded in UTF-8 and appended after "fp=". A null or blank
            // token gives null, just as a failed request does.
            json.decodeFromString<StreamTokenResponse>(
                fetchUrl(STREAM_TOKEN_URL + URLEncoder.encode(streamUrl, StandardCharsets.UTF_8.toString())),
            ).token?.takeIf(String::isNotBlank)
        } catch (error: Exception) {
            SentryLogcatAdapter.w(TAG, "Stream token fetch failed for native playback", error)
            null
        }
    }

    private suspend fun resolveStreamUrl(streamUrl: String): String {
        // Only URLs that StreamUrls treats as redirects are probed. Every other outcome, including
        // a failed probe, returns the input unchanged.
        if (!StreamUrls.isRedirectUrl(streamUrl)) return streamUrl
        return try {
            fetchRedirectLocation(streamUrl) ?: streamUrl
        } catch (error: Exception) {
            SentryLogcatAdapter.w(TAG, "Failed to resolve redirected stream URL", error)
            streamUrl
        }
    }

    /**
     * A HEAD request that does not follow redirects, so the Location header of a 3xx reply can be
     * read. Any other status gives null, and the connection is always disconnected.
     */
    private suspend fun fetchRedirectLocation(streamUrl: String): String? = withContext(Dispatchers.IO) {
        val connection = (URL(streamUrl).openConnection() as HttpURLConnection).apply {
            connectTimeout = REQUEST_TIMEOUT_MS
            readTimeout = REQUEST_TIMEOUT_MS
            instanceFollowRedirects = false
            requestMethod = "HEAD"
            setRequestProperty("User-Agent", hostConfig.userAgent)
            setRequestProperty("Accept", "*/*")
        }

        try {
            if (connection.responseCode !in 300..399) return@withContext null
            connection.getHeaderField("Location")?.takeIf(String::isNotBlank)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * A non-2xx reply still returns its error body as text and throws only when there is no error
     * stream. For a 404 with an HTML body, the caller's JSON decode then fails and is caught by
     * the caller's catch.
     */
    private suspend fun fetchUrl(urlString: String): String = withContext(Dispatchers.IO) {
        val connection = (URL(urlString).openConnection() as HttpURLConnection).apply {
            connectTimeout = REQUEST_TIMEOUT_MS
            readTimeout = REQUEST_TIMEOUT_MS
            instanceFollowRedirects = true
            setRequestProperty("Accept", "application/json,text/html;q=0.9,*/*;q=0.8")
            setRequestProperty("User-Agent", hostConfig.userAgent)
        }

        try {
            val stream = if (connection.responseCode in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream ?: error("HTTP ${connection.responseCode} for $urlString")
            }
            stream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    private fun currentFavoriteIds(): Set<Int> = favoriteIdsState.value ?: favoriteIds

    /**
     * Sorting here gives the stationOrder ranking over only the stations marked as favorite.
     */
    fun favoriteStations(): List<Station> = stations.filter(::isFavorite).sortedWith(stationOrder)

    companion object {
        private const val TAG = "StationRepository"
        // 60 × 60 × 1000 = 3,600,000 ms, which is one hour.
        private const val CATALOG_TTL_MS = 60 * 60 * 1000L
        // Applied separately to the connect and read timeouts of each request.
        private const val REQUEST_TIMEOUT_MS = 5_000
        private const val MAX_SEARCH_RESULTS = 30
        // The app.baseUrl system property points the catalog at another host, such as a local stub.
        private val BASE_URL = System.getProperty("app.baseUrl") ?: "https://open.fm"
        private val STATIONS_PAGE_URL = "$BASE_URL/stacje-radiowe/radio-eska"
        private val LEGACY_STATIONS_URL = "$BASE_URL/radio/api/v2/ofm/stations_slug.json"
        private val STANDALONE_STATIONS_URL = "$BASE_URL/api/radio/standalone-stations"
        private val STREAM_TOKEN_URL = "$BASE_URL/api/user/token?fp="

        // The patterns are tried in order. The second one takes the path segment, so
        // "/_next/data/abc123/" yields "abc123".
        private val buildIdPatterns = listOf(
            Regex("\"buildId\":\"([^\"]+)\""),
            Regex("/_next/data/([^/]+)/"),
        )

        private fun extractBuildId(html: String): String {
            return buildIdPatterns.firstNotNullOfOrNull { pattern -> pattern.firstGroupMatch(html) }
                ?: throw IllegalArgumentException("Could not find Next.js buildId")
        }

        private fun nextDataUrl(buildId: String): String {
            return "$BASE_URL/_next/data/$buildId/stacje-radiowe/radio-eska.json?params=radio-eska"
        }

        private fun Regex.firstGroupMatch(input: String): String? = find(input)?.groupValues?.getOrNull(1)

        // Wraps an index into 0 until size, also for negative values.
        private fun wrapIndex(index: Int, size: Int): Int {
            if (size == 0) return 0
            val wrapped = index % size
            // In Kotlin, -1 % 3 is -1, which becomes 2 after adding the size.
            return if (wrapped >= 0) wrapped else wrapped + size
        }

        // Top stations come first, then higher recommended priority, then higher attractiveness
        // priority, then name ignoring case.
        private val stationOrder = compareByDescending<Station> { it.top }
            .thenByDescending { it.recommendedPriority }
            .thenByDescending { it.attractivenessPriority }
            .thenBy(String.CASE_INSENSITIVE_ORDER) { it.name }

        // Every id in these stationIds belongs to a station in fallbackStations, so no category is
        // left empty after indexing.
        private val fallbackCategories = listOf(
            StationCategory(6, "Stacje Radiowe", "stacje-radiowe", listOf(247, 229, 244)),
            StationCategory(4, "Na Cały Dzień", "na-caly-dzien", listOf(232, 235, 230, 247)),
            StationCategory(9, "Rock / Metal", "rock-metal", listOf(199, 228, 244)),
            StationCategory(22, "Chill", "chill", listOf(196, 234, 248)),
            StationCategory(21, "Do Pracy", "do-pracy", listOf(248, 235, 261)),
        )

        // No stream URLs are given here. Slugs that also appear in the standalone map, such as
        // radio-zet and antyradio, receive one in mergeStandaloneStations.
        private val fallbackStations = listOf(
            Station(id = 247, name = "Radio ESKA", slug = "radio-eska", contentType = "RADIO", top = true, primaryCategoryId = 6, categoryIds = listOf(4, 6)),
            Station(id = 229, name = "Radio ZET", slug = "radio-zet", contentType = "RADIO", top = true, primaryCategoryId = 6, categoryIds = listOf(6)),
            Station(id = 244, name = "EskaRock", slug = "eskarock", contentType = "RADIO", primaryCategoryId = 6, categoryIds = listOf(6, 9)),
            Station(id = 228, name = "Antyradio", slug = "antyradio", contentType = "RADIO", primaryCategoryId = 9, categoryIds = listOf(6, 9)),
            Station(id = 232, name = "Hity Na Cały Dzień", slug = "hity-na-caly-dzien", top = true, primaryCategoryId = 4, categoryIds = listOf(4)),
            Station(id = 235, name = "Polskie Na Cały Dzień", slug = "polskie-na-caly-dzien", primaryCategoryId = 4, categoryIds = listOf(4, 21, 25)),
            Station(id = 230, name = "Przeboje Na Cały Dzień", slug = "przeboje-na-caly-dzien", primaryCategoryId = 4, categoryIds = listOf(4)),
            Station(id = 196, name = "Chill Na Cały Dzień", slug = "chill-na-caly-dzien", primaryCategoryId = 22, categoryIds = listOf(4, 22)),
            Station(id = 199, name = "Rock Na Cały Dzień", slug = "rock-na-caly-dzien", primaryCategoryId = 9, categoryIds = listOf(4, 9)),
            Station(id = 248, name = "Work Vibes", slug = "work-vibes", primaryCategoryId = 21, categoryIds = listOf(21, 22)),
            Station(id = 234, name = "Piano Chill", slug = "piano-chill", primaryCategoryId = 22, categoryIds = listOf(22)),
            Station(id = 261, name = "Muzyka na dobry dzień", slug = "muzyka-na-dobry-dzien", primaryCategoryId = 21, categoryIds = listOf(4, 21)),
        )

        // Keyed by slug. The map also supplies display names for fetched standalone stations with
        // the same slug.
        private val fallbackStandalone = mapOf(
            "radio-pogoda" to StandaloneStationEntry(68, "Radio Pogoda", "radio-pogoda", "https://playerservices.streamtheworld.com/api/livestream-redirect/RADIO_POGODAAAC.aac?dist=openfm"),
            "radio-kiss-fm" to StandaloneStationEntry(67, "Radio KISS FM", "radio-kiss-fm", "https://playerservices.streamtheworld.com/api/livestream-redirect/RADIO_KISS_FMAAC.aac?dist=openfm"),
            "radio-tok-fm" to StandaloneStationEntry(64, "Radio TOK FM", "radio-tok-fm", "https://playerservices.streamtheworld.com/api/livestream-redirect/RADIO_TOKFMAAC.aac?dist=openfm"),
            "radio-zlote-przeboje" to StandaloneStationEntry(63, "Radio Złote Przeboje", "radio-zlote-przeboje", "https://playerservices.streamtheworld.com/api/livestream-redirect/RADIO_ZLOTE_PRZEBOJEAAC.aac?dist=openfm"),
            "meloradio" to StandaloneStationEntry(226, "Meloradio", "meloradio", "https://playerservices.streamtheworld.com/api/livestream-redirect/MELORADIOAAC.aac?dist=openfm"),
            "antyradio" to StandaloneStationEntry(228, "Antyradio", "antyradio", "https://playerservices.streamtheworld.com/api/livestream-redirect/ANTYRADIOAAC.aac?dist=openfm"),
            "chillizet" to StandaloneStationEntry(227, "Chillizet", "chillizet", "https://playerservices.streamtheworld.com/api/livestream-redirect/CHILLIAAC.aac?dist=openfm"),
            "radio-zet" to StandaloneStationEntry(229, "Radio ZET", "radio-zet", "https://playerservices.streamtheworld.com/api/livestream-redirect/RADIO_ZETAAC.aac?dist=openfm"),
        )

        // Moves category 53 in front of the Top 10 category when it is listed after it.
        private fun reorderAutoCategories(source: List<StationCategory>): List<StationCategory> {
            val carFriendlyIndex = source.indexOfFirst { it.id == 53 }
            val top10Index = source.indexOfFirst(::isTop10Category)
            // For example, with Top 10 at index 1 and id 53 at index 4, id 53 is removed and
            // inserted at index 1, and Top 10 moves to index 2. If either category is missing or
            // already in order, the list is returned unchanged.
            if (carFriendlyIndex == -1 || top10Index == -1 || carFriendlyIndex < top10Index) return source

            val mutable = source.toMutableList()
            val moved = mutable.removeAt(carFriendlyIndex)
            mutable.add(top10Index, moved)
            Log.i(TAG, "Reordered Android Auto categories: moved id=${moved.id} (${moved.name}) before ${mutable.getOrNull(top10Index + 1)?.name}")
            return mutable
        }

        private fun isTop10Category(category: StationCategory): Boolean {
            // Either the slug or the name is enough for a match, both compared ignoring case.
            return category.slug.equals("top-10", ignoreCase = true) || category.name.equals("Top 10", ignoreCase = true)
        }

        private fun slugify(input: String): String {
            // Runs of any characters outside a to z and 0 to 9 become a single hyphen, and hyphens
            // at either end are removed.
            return input.trim()
                .lowercase()
                .replace(Regex("[^a-z0-9]+"), "-")
                .trim('-')
        }

        private fun humanizeSlug(slug: String): String {
            // Empty pieces from doubled hyphens pass through capitalizeWord unchanged.
            return slug.split("-").joinToString(" ", transform = ::capitalizeWord)
        }

        private fun capitalizeWord(word: String): String {
            if (word.isEmpty()) return word
            return word.replaceFirstChar { it.titlecase() }
        }

        private fun findRadioGroupId(categories: List<StationCategory>): Int? {
            // The slug is tried first and the name second. The result is null when neither
            // matches, so injected stations then carry no category id.
            return categories.firstOrNull { it.slug == "stacje-radiowe" }?.id
                ?: categories.firstOrNull { it.name.equals("Stacje Radiowe", ignoreCase = true) }?.id
        }

        private fun mergeGroupStations(
            categories: List<StationCategory>,
            injectedStations: List<Station>,
        ): List<StationCategory> {
            // The target category is the one named by the first injected station's
            // primaryCategoryId, and all injected ids are appended to it without duplicates. If no
            // category matches, a new "Stacje Radiowe" category with id -9000 is added at the end.
            if (injectedStations.isEmpty()) return categories
            val target = categories.firstOrNull { it.id == injectedStations.first().primaryCategoryId }
            val stationIds = injectedStations.map(Station::id)
            return if (target != null) {
                categories.map { category ->
                    if (category.id != target.id) category else category.copy(stationIds = (category.stationIds + stationIds).distinct())
                }
            } else {
                categories + StationCategory(
                    id = -9000,
                    name = "Stacje Radiowe",
                    slug = "stacje-radiowe",
                    stationIds = stationIds,
                )
            }
        }

        fun buildStationUrl(station: Station): String = buildUrl(station.slug, station.contentType)

        fun buildUrl(slug: String, contentType: String? = null): String {
            // For example, buildUrl("radio-zet", "radio") gives
            // "$BASE_URL/stacje-radiowe/radio-zet". A null or any other content type uses the
            // stacje-muzyczne path.
            return "$BASE_URL/${groupPathFor(contentType)}/$slug"
        }

        private fun groupPathFor(contentType: String?): String {
            return if (contentType.equals("RADIO", ignoreCase = true)) "stacje-radiowe" else "stacje-muzyczne"
        }

        // For example, "station_radio-zet@hq" gives "radio-zet", and ids without the station_
        // prefix give null.
        fun parseMediaIdSlug(mediaId: String): String? {
            if (!mediaId.startsWith("station_")) return null
            return mediaId.removePrefix("station_").substringBefore("@")
        }

        fun parseVariant(mediaId: String): String? {
            if (!mediaId.startsWith("station_")) return null
            // For "station_radio-zet@hq" the variant is "hq". An id with no "@", or with nothing
            // after it, gives null.
            return mediaId.substringAfter("@", "").takeIf(String::isNotEmpty)
        }

        // Produces ids that parseMediaIdSlug and parseVariant read back, as long as the slug
        // contains no "@".
        fun buildMediaId(slug: String, variant: String? = null): String = if (variant == null) {
            "station_$slug"
        } else {
            "station_$slug@$variant"
        }

        private fun RemoteCategory.toCategory(stationIds: List<Int>): StationCategory {
            return StationCategory(id = id, name = name, slug = slug, stationIds = stationIds)
        }

        // The last entry in categoryIds becomes the primary category, and an empty list gives
        // null.
        private fun RemoteStation.toStation(categoryIds: List<Int>): Station {
            return Station(
                id = id,
                name = name,
                slug = slug,
                streamUrl = streamUrl,
                logoUrl = logoUrl,
                premium = premium,
                isNew = isNew,
                top = top,
                contentType = contentType,
                description = description,
                primaryCategoryId = categoryIds.lastOrNull(),
                categoryIds = categoryIds,
            )
        }

        private fun isPlayableStation(station: StandaloneStation): Boolean {
            // Entries with a non-positive id, a blank slug or a blank stream URL are skipped.
            return station.id > 0 && station.slug.isNotBlank() && station.streamUrl.isNotBlank()
        }
    }
}
