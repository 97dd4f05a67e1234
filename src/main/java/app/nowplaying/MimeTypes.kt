package app.nowplaying

import androidx.media3.common.Player

/** Stream URL kinds: provider redirects resolved by one HEAD hop, and first-party streams that need a token. */
object StreamUrls {
    fun isRedirectUrl(url: String): Boolean = "/api/livestream-redirect/" in url

    fun isNativeStreamUrl(url: String): Boolean = !isRedirectUrl(url)
}

/** MIME type told by a stream URL's extension: HLS playlists, AAC and MP3; null when unknown. */
fun mimeTypeForUrl(url: String): String? =
    when (url.substringBefore('?').substringAfterLast('.', "").lowercase()) {
        "m3u8" -> "application/x-mpegURL"
        "aac" -> "audio/aac"
        "mp3" -> "audio/mpeg"
        else -> null
    }

/** Name of a Player.COMMAND_* code, for logs. */
fun playerCommandName(command: Int): String =
    when (command) {
        Player.COMMAND_PLAY_PAUSE -> "PLAY_PAUSE"
        Player.COMMAND_STOP -> "STOP"
        Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM -> "SEEK_TO_PREVIOUS_MEDIA_ITEM"
        Player.COMMAND_SEEK_TO_PREVIOUS -> "SEEK_TO_PREVIOUS"
        Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM -> "SEEK_TO_NEXT_MEDIA_ITEM"
        Player.COMMAND_SEEK_TO_NEXT -> "SEEK_TO_NEXT"
        Player.COMMAND_SEEK_TO_MEDIA_ITEM -> "SEEK_TO_MEDIA_ITEM"
        Player.COMMAND_CHANGE_MEDIA_ITEMS -> "CHANGE_MEDIA_ITEMS"
        Player.COMMAND_SET_MEDIA_ITEM -> "SET_MEDIA_ITEM"
        else -> "COMMAND_$command"
    }
