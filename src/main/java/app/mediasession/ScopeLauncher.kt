/*
 * Starts two sibling coroutines in the given scope, one relaying user intents as side effects and
 * one watching state, and returns without waiting for either.
 */
package app.mediasession

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.orbitmvi.orbit.syntax.Syntax

internal class ScopeLauncher(
    private val viewModel: UberController,
    private val container: Syntax<LoadState, UserIntent>,
) {
    internal suspend operator fun invoke(scope: CoroutineScope) {
        scope.launch(viewModel.exceptionHandler) {
            IntentCollector(viewModel, container).invoke(this)
        }
        scope.launch(viewModel.exceptionHandler) {
            StateFlowCollector(container).invoke(this)
        }
    }
}
