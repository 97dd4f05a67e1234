package app.mediasession

import kotlinx.coroutines.CoroutineScope

internal class IntentCollector(
    private val viewModel: PlaybackSyncViewModel,
    private val container: S6.g_2,
) {
    internal suspend operator fun invoke(scope: CoroutineScope) {
        // Suspends until userIntents completes, posting each command as a side effect.
        FlowMapper(viewModel.userIntents)
            .collect(SideEffectAdapter(container))
    }
}
