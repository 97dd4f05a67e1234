/*
 * Immutable snapshot of playback status, track metadata and current station, whose defaults give
 * an idle, web-mode player not yet confirmed native.
 */
package app.jalrevik

data class PlayerState(
    val playbackState: PlaybackState = PlaybackState.NONE,
    val metadata: Metadata? = null,
    val currentStationSlug: String? = null,
    val currentStationName: String? = null,
    val isCurrentStationFavorite: Boolean = false,
    val playbackMode: PlaybackMode = PlaybackMode.WEB,
    val nativePlaybackConfirmed: Boolean = false
) {
    enum class PlaybackState {
        PLAYING,
        PAUSED,
        NONE
    }

    enum class PlaybackMode {
        WEB,
        NATIVE
    }

    /**
     * Every field is nullable, so a track with only some details known still fits.
     */
    data class Metadata(
        val title: String? = null,
        val artist: String? = null,
        val album: String? = null,
        val artworkUrl: String? = null
    )
}
