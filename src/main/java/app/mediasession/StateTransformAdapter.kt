package app.mediasession

/**
 * Non-Loading states, and a null transform result, keep the current state.
 */
internal class StateTransformAdapter(
    private val transform: (LoadState.Loading) -> Any?,
) {
    // Applies the reducer only while the state is still loading; otherwise keeps the state.
    operator fun invoke(state: Any): Any =
        (state as? LoadState.Loading)?.let(transform) ?: state
}
