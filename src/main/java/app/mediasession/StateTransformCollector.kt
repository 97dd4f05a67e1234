/*
 * Reduces the container state with the given transform, which applies only while the current state
 * is Loading.
 */
package app.mediasession

import org.orbitmvi.orbit.syntax.ContainerContext

internal class StateTransformCollector(
    private val container: ContainerContext<LoadState, UserIntent>,
) {
    internal suspend operator fun invoke(transform: (LoadState.Loading) -> LoadState) {
        container.reduce(StateTransformAdapter(transform)::invoke)
    }
}
