package analytics

import android.net.Uri
import kotlin.random.Random

object TrackingUtils {
    /** Host of the analytics pixels; the app.pixelBaseUrl system property points them elsewhere, such as a local stub. */
    val pixelBaseUrl: String = System.getProperty("app.pixelBaseUrl") ?: "https://pixel.analytics.example"

    /**
     * Pairs whose value is null or blank are dropped entirely and the rest are URI-encoded, e.g.
     * "a=1&b=x%20y".
     */
    fun buildQuery(vararg values: Pair<String, String?>): String =
        values.mapNotNull { (key, value) ->
            value?.takeIf { it.isNotBlank() }?.let { "$key=${Uri.encode(it)}" }
        }.joinToString("&")

    /**
     * Always eleven characters: 'r' followed by ten random digits.
     */
    fun generateRequestId(): String =
        buildString(1 + 10) {
            append('r')
            repeat(10) {
                append(Random.nextInt(10))
            }
        }

    fun randomString(length: Int, chars: String): String =
        buildString(length) {
            repeat(length) {
                append(chars[Random.nextInt(chars.length)])
            }
        }
}
