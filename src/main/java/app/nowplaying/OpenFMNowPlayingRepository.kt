/*
 * Fetches a JSON playlist keyed by station slot, turns it into a map from station id to song, and
 * answers lookups from that map. Every currentSong call goes through loadPlaylist, which refetches
 * under a mutex only when nothing was fetched yet or 25 seconds of elapsed realtime have passed.
 * Concurrent callers therefore wait for one fetch instead of each fetching. The secondary
 * constructor supplies a real HTTP fetch and the monotonic clock, while the internal one accepts
 * substitutes. A failed fetch or parse throws out of currentSong and leaves the previous cache and
 * timestamp untouched.
 */
package app.nowplaying

import android.os.SystemClock
import app.jalrevik.unescapeUnicode
import config.HostConfig
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Reads the currently-broadcast song of each radio station from the shared radio playlist.
 * Responses are cached for 25 seconds.
 */
class OpenFMNowPlayingRepository internal constructor(
    private val fetchText: suspend (url: String) -> String,
    private val elapsedRealtime: () -> Long,
) {
    constructor(hostConfig: HostConfig) : this(
        fetchText = { url -> fetchRaw(url, hostConfig.userAgent) },
        elapsedRealtime = SystemClock::elapsedRealtime,
    )

    /**
     * Guards both cachedPlaylist and lastFetchTime, so the staleness check and the refill happen
     * as one step.
     */
    private val fetchLock = Mutex()
    private var cachedPlaylist: Map<Int, NowPlayingSong> = emptyMap()
    private var lastFetchTime: Long? = null

    private suspend fun loadPlaylist(): Map<Int, NowPlayingSong> = fetchLock.withLock {
        val now = elapsedRealtime()
        // A null timestamp means nothing was fetched yet, so the playlist counts as stale. For
        // example, after a fetch at 10_000 ms it stays fresh at 34_999 and is stale at 35_000.
        val stale = lastFetchTime
            ?.let { now - it >= CACHE_LIFETIME_MILLIS }
            ?: true
        if (stale) {
            val raw = fetchText(PLAYLIST_URL)
            cachedPlaylist = parsePlaylist(raw)
            // The stored time is taken before the request starts, so the 25 seconds count from the
            // start of the fetch.
            lastFetchTime = now
        }
        cachedPlaylist
    }

    /** Returns the current song for a radio station, or null if the playlist has none for it. */
    suspend fun currentSong(stationId: Int): NowPlayingSong? =
        loadPlaylist()[stationId]

    companion object {
        // The app.nowPlayingUrl system property points the playlist at another host, such as a local stub.
        private val PLAYLIST_URL = System.getProperty("app.nowPlayingUrl") ?: "https://radio-station.example/api/radio/playlist"

        private const val CACHE_LIFETIME_MILLIS = 25_000L

        private val json = Json { ignoreUnknownKeys = true }

        /**
         * Runs the blocking connection on the IO dispatcher, and both the connect and read
         * timeouts are 5 seconds.
         */
        private suspend fun fetchRaw(url: String, userAgent: String): String = withContext(Dispatchers.IO) {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("User-Agent", userAgent)
            try {
                // Any status outside 2xx throws IllegalStateException naming the code and URL.
                if (connection.responseCode !in 200..299) {
                    error("HTTP ${connection.responseCode} for $url")
                }
                connection.inputStream.bufferedReader().use { it.readText() }
            } finally {
                // Runs on the error path too, so the connection is released either way.
                connection.disconnect()
            }
        }

        fun parsePlaylist(response: String): Map<Int, NowPlayingSong> {
            // Drops any entry whose key is not an integer, that has no current song, or whose
            // title is blank after normalizing.
            return json.decodeFromString<Map<String, RemotePlaylist>>(response)
                .mapNotNull { (slotKey, playlist) ->
                    val id = slotKey.toIntOrNull() ?: return@mapNotNull null
                    val song = playlist.currentSong ?: return@mapNotNull null
                    val title = normalizeField(song.title) ?: return@mapNotNull null
                    id to NowPlayingSong(title, normalizeField(song.artist))
                }
                .toMap()
        }

        private fun normalizeField(value: String?): String? {
            // A null input gives null, and text that is only whitespace after unescaping and
            // trimming also gives null.
            val unescaped = value?.unescapeUnicode() ?: return null
            return unescaped.trim().takeIf { it.isNotEmpty() }
        }
    }

    /**
     * The null defaults let entries with missing fields decode instead of failing.
     */
    @Serializable
    private data class RemotePlaylist(
        val currentSong: RemoteSong? = null,
    )

    @Serializable
    private data class RemoteSong(
        val title: String? = null,
        val artist: String? = null,
    )
}
