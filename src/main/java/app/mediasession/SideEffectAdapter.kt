package app.mediasession

import kotlinx.coroutines.flow.FlowCollector

internal class SideEffectAdapter(
    private val container: S6.g_2,
) : FlowCollector<UserIntent> {
    /**
     * Each user intent is posted to the container as a side effect.
     */
    override suspend fun emit(value: UserIntent) = container.postSideEffect(value)
}
