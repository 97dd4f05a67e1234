package app.mediasession

/**
 * Non-Loading states keep the current state.
 */
internal class StateTransformAdapter(
    private val transform: (LoadState.Loading) -> LoadState,
) {
    // Applies the reducer only while the state is still loading; otherwise keeps the state.
    operator fun invoke(state: LoadState): LoadState =
        (state as? LoadState.Loading)?.let(transform) ?: state
}
