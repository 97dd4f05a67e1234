/*
 * Player error kinds; only connection errors are marked retrievable.
 */
package pl.wp.player.view.controlpanel

internal enum class ErrorType(val retrievable: Boolean = false) {
    CONNECTION_ERROR(retrievable = true),
    CODEC_ERROR,
    CLIP_NOT_FOUND
}
