package app.mediasession

import android.util.Log
import android.webkit.WebView
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import app.jalrevik.PlayerState
import app.jalrevik.unescapeUnicode
import kotlinx.serialization.json.Json

/**
 * WebView setup and JavaScript bridge helpers.
 *
 * Provides:
 * - [WebView.addDocumentStartScript] — install a script that runs at document start on every page load.
 * - [OpenFMWebInterface] — `@JavascriptInterface` object registered as `window.superapp`.
 * - [Json.parseMetadata] — parse [OpenFMMetadata] JSON into the domain model.
 * - [String.toPlaybackState] — map a JS playback-state string to [PlayerState.PlaybackState].
 */
internal fun WebView.addDocumentStartScript(script: String): (() -> Unit)? {
    // Returns a handle that removes the script, or null when the WebView cannot run document-start
    // scripts and nothing was installed.
    if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
        // "*" lets the script run on every origin.
        return WebViewCompat.addDocumentStartJavaScript(this, script, setOf("*"))::remove
    }
    return null
}

/**
 * The page sees window.superapp only after its next load following this call.
 */
internal fun WebView.registerJsInterface(
    onPlaybackStateChange: (String) -> Unit,
    onMetadataChange: (String) -> Unit,
    onOpenStation: (String?) -> Unit,
    onStationSyncResult: (String, String, String) -> Unit,
    onFavoriteStationsSyncRequest: () -> Unit,
    onPlayOnAndroidAutoRequest: (String?) -> Unit,
    onPauseOnAndroidAutoRequest: () -> Unit,
    onUserIdChange: (String) -> Unit,
    onConsentChanged: (Boolean) -> Unit,
    onAdRevenue: (String, String, Double) -> Unit,
) {
    Log.i("OpenFMWebInterface", "Registering JS interface namespace=superapp url=${url}")
    addJavascriptInterface(
        OpenFMWebInterface(
            onPlaybackStateChange = onPlaybackStateChange,
            onMetadataChange = onMetadataChange,
            onOpenStation = onOpenStation,
            onStationSyncResult = onStationSyncResult,
            onFavoriteStationsSyncRequest = onFavoriteStationsSyncRequest,
            onPlayOnAndroidAutoRequest = onPlayOnAndroidAutoRequest,
            onPauseOnAndroidAutoRequest = onPauseOnAndroidAutoRequest,
            onUserIdChange = onUserIdChange,
            onConsentChanged = onConsentChanged,
            onAdRevenue = onAdRevenue,
        ),
        "superapp",
    )
}

/**
 * Parse an [OpenFMMetadata] JSON string into a [PlayerState.Metadata] instance.
 *
 * Escaped Unicode in the title, artist and album is decoded, and the artwork with the
 * largest area is picked.
 */
internal fun Json.parseMetadata(metadataJSON: String): PlayerState.Metadata {
    val metadata = decodeFromString<OpenFMMetadata>(metadataJSON)
    val title = metadata.title?.unescapeUnicode()
    val artist = metadata.artist?.unescapeUnicode()
    val album = metadata.album?.unescapeUnicode()

    // Pick the artwork with the largest area.
    val artworkUrl = metadata.artwork?.maxByOrNull { it.size.width * it.size.height }?.src

    return PlayerState.Metadata(
        title = title,
        artist = artist,
        album = album,
        artworkUrl = artworkUrl,
    )
}

/**
 * Map the JS playback state string to [PlayerState.PlaybackState].
 */
internal fun String.toPlaybackState(): PlayerState.PlaybackState =
    when (this) {
        "playing" -> PlayerState.PlaybackState.PLAYING
        "paused" -> PlayerState.PlaybackState.PAUSED
        else -> PlayerState.PlaybackState.NONE
    }

/**
 * "undefined" and "null" are what JavaScript gives when those values are turned into strings, so
 * they count as empty too.
 */
internal fun String?.isEmptyValue(): Boolean = this.isNullOrBlank() || this == "undefined" || this == "null"
