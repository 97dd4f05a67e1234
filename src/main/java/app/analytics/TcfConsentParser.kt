package app.analytics

import android.util.Base64
import io.sentry.android.core.SentryLogcatAdapter

/**
 * Reads a consent flag from a URL-safe Base64 TC string.
 */
object TcfConsentParser {

    fun hasTcfConsent(tcString: String): Boolean {
        if (tcString.isBlank()) return false
        return try {
            val bytes = decodeBase64(tcString)
            // Consent is taken from bit 3 of the 21st decoded byte.
            val bitIndex = 3
            // The size check keeps index 20 in range, so strings that decode to 20 bytes or fewer
            // give no consent.
            bytes.size > 20 && ((bytes[20].toInt() and (1 shl bitIndex)) != 0)
        } catch (e: Exception) {
            SentryLogcatAdapter.w("TcfConsentParser", "Failed to parse TC string, defaulting to no consent: ${e.message}")
            false
        }
    }

    private fun decodeBase64(s: String): ByteArray {
        // Mapping '-' and '_' back to '+' and '/' lets the standard decoder accept URL-safe input.
        val replaced = s.replace('-', '+').replace('_', '/')
        return Base64.decode(replaced, Base64.DEFAULT)
    }
}
