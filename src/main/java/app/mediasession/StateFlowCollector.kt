/*
 * Watches the container's state while it stays Loading, and reduces the first Loading state it
 * sees to the Ready web state.
 */
package app.mediasession

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.transformWhile
import org.orbitmvi.orbit.syntax.Syntax

internal class StateFlowCollector(
    private val container: Syntax<LoadState, UserIntent>,
) {
    @OptIn(ExperimentalCoroutinesApi::class)
    suspend operator fun invoke(scope: CoroutineScope) {
        // For example, Loading, Loading, Ready gives one reduce for the first Loading; Ready then
        // emits null, which ends the collection.
        container.containerContext
            .stateFlow
            .transformWhile(NullableStateFilter()::invoke)
            .distinctUntilChangedBy(NonNullPredicate::invoke)
            .mapLatest(SideEffectCollector(container)::invokeCollector)
            .collect()
    }
}
