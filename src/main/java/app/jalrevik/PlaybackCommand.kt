package app.jalrevik

/** A transport command for the web player, sent from the media session. */
enum class PlaybackCommand {
    PLAY,
    PAUSE,
    NEXT,
    PREVIOUS,
}
