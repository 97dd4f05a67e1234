/*
 * Five player states; the empty companion object lets extension functions attach to the type.
 */
package pl.wp.player

enum class ExoPlayerState {
    STATE_IDLE,
    STATE_BUFFERING,
    STATE_READY,
    STATE_ENDED,
    STATE_RENDERED_FIRST_FRAME;

    companion object
}
