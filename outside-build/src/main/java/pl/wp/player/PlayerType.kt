/*
 * Internal enum of four player kinds: video, audio, preroll, and audio combined with preroll.
 */
package pl.wp.player

internal enum class PlayerType {
    VIDEO,
    AUDIO,
    PREROLL,
    AUDIO_WITH_PREROLL
}
