package app.mediasession

internal class SideEffectCollector(
    private val container: S6.g_2,
) {
    internal suspend fun invokeCollector(value: Any?) {
        // Null stands for a state that is no longer Loading, so nothing is dispatched.
        if (value == null) return
        val context = container.a()
        S6.f_2(
            S6.d_2(
                context.c(),
                context.a(),
                ConstantProvider(value)::invoke,
                StateTransformCollector(context)::invoke,
                context.e(),
            ),
        ).b { RouteStateReducer.reduceToWebUrl() }
    }
}
