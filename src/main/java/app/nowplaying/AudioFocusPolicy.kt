package app.nowplaying

/** Rules for the native player's play intent around audio focus and car disconnects. */
object AudioFocusPolicy {
    /** A permanent focus loss during native playback drops the intent to play. */
    fun shouldYield(playWhenReady: Boolean, isAudioFocusLoss: Boolean, isNativeSessionPlaying: Boolean): Boolean =
        !playWhenReady && isAudioFocusLoss && isNativeSessionPlaying

    fun hasPreparedNativePlayback(hasStation: Boolean, hasUrl: Boolean, hasMediaItem: Boolean): Boolean =
        hasStation && hasUrl && hasMediaItem

    fun isNativePlaybackActive(aaConnected: Boolean, hasStation: Boolean, hasUrl: Boolean, hasMediaItem: Boolean): Boolean =
        aaConnected && hasPreparedNativePlayback(hasStation, hasUrl, hasMediaItem)

    fun shouldResumeAfterDisconnect(allowResume: Boolean, pendingPlay: Boolean): Boolean = allowResume && pendingPlay
}
