/*
 * Turns a flow of playback commands into a flow of user intents by wrapping the downstream
 * collector each time the flow is collected.
 */
package app.mediasession

import app.jalrevik.PlaybackCommand
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class FlowMapper(
    private val source: Flow<PlaybackCommand>,
) : Flow<UserIntent> {
    override suspend fun collect(collector: FlowCollector<UserIntent>) {
        source.collect(UserIntentWrapper(collector))
    }
}
