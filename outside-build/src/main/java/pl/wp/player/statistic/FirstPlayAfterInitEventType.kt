/*
 * Maps a PlayerEvent to its own type and passes that type through unchanged.
 */
package pl.wp.player.statistic

import pl.wp.player.PlayerEventType
import player.engine.core.PlayerEvent

object FirstPlayAfterInitEventType : (PlayerEvent) -> PlayerEventType {
    override fun invoke(event: PlayerEvent) = event.type
}
