/*
 * Forwards each playback command from the controller's user-intent flow to the container as a
 * posted side effect, and suspends until that flow ends.
 */
package app.mediasession

import kotlinx.coroutines.CoroutineScope
import org.orbitmvi.orbit.syntax.Syntax

internal class IntentCollector(
    private val viewModel: UberController,
    private val container: Syntax<LoadState, UserIntent>,
) {
    internal suspend operator fun invoke(scope: CoroutineScope) {
        FlowMapper(viewModel.userIntents)
            .collect(SideEffectAdapter(container))
    }
}
