package app.mediasession

import android.util.Base64
import android.webkit.WebView
import app.analytics.TcfConsentParser
import app.jalrevik.PlayerState
import app.jalrevik.stripPrefixLabel
import app.jalrevik.unescapeUnicode
import app.webview.fixUserAgent
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import support.Host

/** What the page sends and receives: metadata, states, scripts, consent, the user agent, labels. */
@RunWith(RobolectricTestRunner::class)
class WebRulesTest {
    @Test
    fun pageMetadataTakesTheLargestArtworkAndDecodesEscapes() {
        val metadata = Json.parseMetadata(
            """{"title":"Z\\u0142oto","artist":"A","artwork":[{"src":"s.png","sizes":"96x96"},{"src":"l.png","sizes":"512x512"},{"src":"w.png","sizes":"600x10"}]}""",
        )
        assertEquals(PlayerState.Metadata(title = "Złoto", artist = "A", album = null, artworkUrl = "l.png"), metadata)
        // An empty object gives the all-default Metadata.
        assertEquals(PlayerState.Metadata(), Json.parseMetadata("{}"))
        // A sizes value of "any" has no dimensions, but that artwork is still chosen when it is
        // the only one.
        assertEquals("a.png", Json.parseMetadata("""{"artwork":[{"src":"a.png","sizes":"any"}]}""").artworkUrl)
    }

    @Test
    fun pageStatesMapToPlayerStatesAndEmptyValuesAreRecognised() {
        assertEquals(PlayerState.PlaybackState.PLAYING, "playing".toPlaybackState())
        assertEquals(PlayerState.PlaybackState.PAUSED, "paused".toPlaybackState())
        // "ended" is not a state of its own; it maps to NONE.
        assertEquals(PlayerState.PlaybackState.NONE, "ended".toPlaybackState())
        // null, a blank string and the literal words "undefined" and "null" all count as empty;
        // "{}" does not.
        listOf(null, " ", "undefined", "null").forEach { assertTrue(it.isEmptyValue()) }
        assertFalse("{}".isEmptyValue())
    }

    @Test
    fun scriptsQuoteTheirArgumentsAndGuardTheBridge() {
        // The quote in the slug is escaped inside a JSON-style string, and a null second argument
        // becomes "music". The call runs only if window.superapp exists and the method is a
        // function.
        assertEquals(
            "window.superapp&&typeof window.superapp.setCurrentStationSlug==='function'&&window.superapp.setCurrentStationSlug(\"a\\\"b\",\"music\");",
            SuperAppScripts.currentStationScript("a\"b", null),
        )
        // Forcing the fallback reads favorites from props.fallback.liked; without it, the script
        // does not mention pageProps at all.
        assertTrue("props.fallback.liked" in SuperAppScripts.favoriteStationsScript(forceSuperAppFallback = true))
        assertFalse("pageProps" in SuperAppScripts.favoriteStationsScript(forceSuperAppFallback = false))
    }

    @Test
    fun consentNeedsTheFlagBitInATcStringLongEnoughToHoldIt() {
        val encode = { bytes: ByteArray -> Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP) }
        // Byte 20 with bit 0x08 set counts as consent. 0xf7 sets every bit except 0x08, so it does
        // not count.
        assertTrue(TcfConsentParser.hasTcfConsent(encode(ByteArray(21).also { it[20] = 0x0f })))
        assertFalse(TcfConsentParser.hasTcfConsent(encode(ByteArray(21).also { it[20] = 0xf7.toByte() })))
        // Twenty bytes end before index 20, so even 0x08 in every byte gives no consent.
        assertFalse(TcfConsentParser.hasTcfConsent(encode(ByteArray(20) { 0x08 })))
        assertFalse(TcfConsentParser.hasTcfConsent("%%%"))
        assertFalse(TcfConsentParser.hasTcfConsent(""))
    }

    @Test
    fun theWebViewUserAgentLosesItsWebViewMarkers() {
        val settings = WebView(Host.app).settings
        settings.userAgentString = "Mozilla/5.0 (Linux; Android 15; wv) AppleWebKit/537.36 Version/4.0 Chrome/120 Mobile"
        fixUserAgent(settings)
        // Both "; wv" and "Version/4.0 " are removed, and the rest of the string is kept in order.
        assertEquals("Mozilla/5.0 (Linux; Android 15) AppleWebKit/537.36 Chrome/120 Mobile", settings.userAgentString)
    }

    @Test
    fun labelsAndEscapesInStationTextAreCleanedUp() {
        // The label is trimmed and matched regardless of case, and the colon is removed together
        // with the spaces around it.
        assertEquals("Hits", stripPrefixLabel("Rock : Hits", " rock "))
        // Nothing follows the colon, so the text is kept as it is.
        assertEquals("Rock:", stripPrefixLabel("Rock:", "Rock"))
        // A prefix with no colon after it is not stripped.
        assertEquals("Rockers", stripPrefixLabel("Rockers", "Rock"))
        assertEquals("Pop: x", stripPrefixLabel("Pop: x", " "))
        assertEquals("Łódź \\u00zz", "\\u0141\\u00f3d\\u017a \\u00zz".unescapeUnicode())
    }
}
