/*
 * Wraps each playback command in UserIntents and passes it on to the downstream collector in the
 * same order.
 */
package app.mediasession

import app.jalrevik.PlaybackCommand
import app.mediasession.UserIntent.UserIntents
import kotlinx.coroutines.flow.FlowCollector

internal class UserIntentWrapper(
    private val downstream: FlowCollector<UserIntent>,
) : FlowCollector<PlaybackCommand> {
    override suspend fun emit(value: PlaybackCommand) {
        downstream.emit(UserIntents(value))
    }
}
