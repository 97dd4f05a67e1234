/*
 * Reduces a Loading state from the state stream to the Ready web-URL state through a sub-state
 * context, and ignores null input.
 */
package app.mediasession

import org.orbitmvi.orbit.syntax.SubStateContainerContext
import org.orbitmvi.orbit.syntax.SubStateSyntax
import org.orbitmvi.orbit.syntax.Syntax

internal class SideEffectCollector(
    private val container: Syntax<LoadState, UserIntent>,
) {
    internal suspend fun invokeCollector(value: Any?) {
        if (value == null) return
        val context = container.containerContext
        SubStateSyntax(
            SubStateContainerContext<LoadState, UserIntent, LoadState.Loading>(
                context.settings,
                context.postSideEffect,
                ConstantProvider(value as LoadState.Loading)::invoke,
                StateTransformCollector(context)::invoke,
                context.subscribedCounter,
            ),
        ).reduce { RouteStateReducer.reduceToWebUrl() }
    }
}
