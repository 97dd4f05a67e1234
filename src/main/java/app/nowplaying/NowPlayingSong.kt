/*
 * Holds a song's title and an optional artist.
 */
package app.nowplaying

data class NowPlayingSong(
    val title: String,
    val artist: String?,
)
