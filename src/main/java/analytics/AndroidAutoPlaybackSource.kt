/*
 * Describes one playable source whose slug and id key the analytics events.
 */
package analytics

data class AndroidAutoPlaybackSource(
    val id: String,
    val slug: String,
    val title: String,
    val description: String?,
    val artworkUrl: String?,
    val playbackUrl: String,
    val streamType: String,
    val contentType: String?,
)
