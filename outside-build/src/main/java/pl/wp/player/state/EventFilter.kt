/*
 * Filters player events by a mode number: mode 0 keeps clip-initializing and playing-started
 * events, mode 1 keeps paused, finished and error events.
 */
package pl.wp.player.state

import app.media.player.PlayerEvent
import pl.wp.player.PlayerEventType
import io.reactivex.functions.Predicate

class EventFilter<T>(val mode: Int, val manager: StateDataManager) : Predicate<PlayerEvent> {
    override fun test(t: PlayerEvent): Boolean {
        // Any other mode throws as soon as an event is tested.
        return when (mode) {
            0 -> t.type == PlayerEventType.CLIP_INITIALIZING_STARTED || t.type == PlayerEventType.PLAYING_STARTED
            1 -> t.type == PlayerEventType.PLAYING_PAUSED || t.type == PlayerEventType.PLAYING_FINISHED || t.type == PlayerEventType.PLAYER_ERROR
            else -> throw NullPointerException()
        }
    }
}
