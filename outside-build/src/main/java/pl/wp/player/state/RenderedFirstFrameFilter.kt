/*
 * Predicate that matches only the rendered-first-frame playback state.
 */
package pl.wp.player.state

import pl.wp.player.ExoPlayerState

object RenderedFirstFrameFilter : (ExoPlayerState) -> Boolean {
    override fun invoke(state: ExoPlayerState): Boolean = state == ExoPlayerState.STATE_RENDERED_FIRST_FRAME
}
