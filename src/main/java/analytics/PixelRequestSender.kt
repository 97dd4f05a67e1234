/*
 * Performs the HTTP GET behind each analytics pixel and returns its status code. sendPixel runs on
 * the IO dispatcher, attaches cookies from the injected CookieStore and follows redirects. It
 * stores any Set-Cookie headers against the final URL and drains the body of successful responses.
 * Non-2xx codes are returned rather than thrown, while connection errors are logged and rethrown.
 * Request ids come from one counter shared by every instance.
 */
package analytics

import android.util.Log
import io.sentry.android.core.SentryLogcatAdapter
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PixelRequestSender(
    private val userAgent: String,
    private val cookieStore: CookieStore = EmptyCookieStore,
) {
    suspend fun sendPixel(url: String, tracker: String): Int = withContext(Dispatchers.IO) {
        // Ids start at 1 and increase across all senders in the process, which pairs each start
        // log line with its finish line.
        val requestId = requestCounter.incrementAndGet()
        val cookieHeader = cookieStore.getCookies(url)
        Log.i(tracker, "pixel request start id=$requestId cookies=${cookieHeader != null} url=$url")
        StatsLog.log("pixel request start id=$requestId tracker=$tracker cookies=${cookieHeader != null} url=$url")

        // Connecting and reading may each wait up to 10 seconds.
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 10_000
            instanceFollowRedirects = true
            requestMethod = "GET"
            setRequestProperty("Accept", "image/gif,image/*;q=0.9,*/*;q=0.8")
            setRequestProperty("User-Agent", userAgent)
            if (cookieHeader != null) setRequestProperty("Cookie", cookieHeader)
        }

        try {
            // Reading responseCode performs the request. After redirects, connection.url is the
            // final address, so cookies are stored under that address.
            val code = connection.responseCode
            cookieStore.storeCookies(connection.url.toString(), collectSetCookieHeaders(connection))
            if (code !in 200..299) {
                SentryLogcatAdapter.w(tracker, "pixel request finished id=$requestId code=$code url=$url")
                StatsLog.logWarning("pixel request finished id=$requestId code=$code tracker=$tracker url=$url")
                return@withContext code
            }
            // Reads and discards the body byte by byte until end of stream.
            connection.inputStream.use { input -> while (input.read() != -1) Unit }
            Log.i(tracker, "pixel request finished id=$requestId code=$code url=$url")
            StatsLog.log("pixel request finished id=$requestId code=$code tracker=$tracker url=$url")
            code
        } catch (t: Throwable) {
            SentryLogcatAdapter.e(tracker, "pixel request crashed id=$requestId url=$url", t)
            StatsLog.logWarning("pixel request crashed id=$requestId tracker=$tracker url=$url", t)
            throw t
        } finally {
            // Runs on the success, non-2xx and exception paths alike.
            connection.disconnect()
        }
    }

    /**
     * Matches the header name regardless of case and merges all of its values. Returns an empty
     * list when none are present.
     */
    private fun collectSetCookieHeaders(connection: HttpURLConnection): List<String> {
        return connection.headerFields
            .filterKeys { it.equals("Set-Cookie", ignoreCase = true) }
            .values
            .flatten()
    }

    private companion object {
        private val requestCounter = AtomicLong(0)
    }
}
