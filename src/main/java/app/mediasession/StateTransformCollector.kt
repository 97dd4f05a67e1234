package app.mediasession

internal class StateTransformCollector(
    private val container: S6.a_2,
) {
    internal suspend operator fun invoke(transform: (LoadState.Loading) -> Any?) {
        // The adapter ensures that transform only ever receives Loading states.
        container.b()(StateTransformAdapter(transform)::invoke)
    }
}
