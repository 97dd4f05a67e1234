package app.mediasession

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.transformWhile

internal class StateFlowCollector(
    private val container: S6.g_2,
) {
    @OptIn(ExperimentalCoroutinesApi::class)
    suspend operator fun invoke(scope: CoroutineScope) {
        // Dispatches once on the first Loading state; a later non-Loading state emits null, which
        // cancels any unfinished dispatch and ends collection.
        container.a()
            .d()
            .transformWhile(NullableStateFilter()::invoke)
            .distinctUntilChangedBy(NonNullPredicate::invoke)
            .mapLatest(SideEffectCollector(container)::invokeCollector)
            .collect()
    }
}
