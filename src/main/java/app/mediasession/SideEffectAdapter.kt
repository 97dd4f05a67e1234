/*
 * Collector that posts each user intent it receives as a side effect on the container.
 */
package app.mediasession

import kotlinx.coroutines.flow.FlowCollector
import org.orbitmvi.orbit.syntax.Syntax

internal class SideEffectAdapter(
    private val container: Syntax<LoadState, UserIntent>,
) : FlowCollector<UserIntent> {
    override suspend fun emit(value: UserIntent) = container.postSideEffect(value)
}
