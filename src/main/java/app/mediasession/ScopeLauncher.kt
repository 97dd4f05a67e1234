package app.mediasession

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ScopeLauncher(
    private val viewModel: PlaybackSyncViewModel,
    private val container: S6.g_2,
) {
    /**
     * Both collectors run concurrently as child coroutines, and this returns without waiting for
     * either one.
     */
    internal suspend operator fun invoke(scope: CoroutineScope) {
        scope.launch(viewModel.exceptionHandler) {
            IntentCollector(viewModel, container).invoke(this)
        }
        scope.launch(viewModel.exceptionHandler) {
            StateFlowCollector(container).invoke(this)
        }
    }
}
