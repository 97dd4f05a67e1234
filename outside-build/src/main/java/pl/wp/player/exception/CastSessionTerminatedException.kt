/*
 * Exception for an unexpected Cast session end, whose message names the device, the channel and
 * the recent Cast events.
 */
package pl.wp.player.exception

import java.util.Stack
import pl.wp.player.WPPlayerException
import pl.wp.player.cast.CastEventType

/** It is being thrown if unexpected termination of Cast Session occurred. */
internal class CastSessionTerminatedException(
    lastCastEvents: Stack<CastEventType>,
    deviceName: String?,
    channel: String?
) : WPPlayerException("CastSessionTerminatedException") {

    /**
     * A null device name becomes Unknown device, but a null channel prints as null; events are
     * listed by name from the bottom of the stack up.
     */
    override val message: String =
        "Cast terminated on device: ${deviceName ?: "Unknown device"}. Channel: $channel. " +
            "Last events received from cast: ${lastCastEvents.map { it.name }}"
}
