/*
 * Emits Loading states and keeps the flow going; any other state emits one null and stops the
 * flow.
 */
package app.mediasession

import kotlinx.coroutines.flow.FlowCollector

internal class NullableStateFilter {
    suspend operator fun invoke(collector: FlowCollector<Any?>, value: Any?): Boolean =
        if (value is LoadState.Loading) {
            collector.emit(value)
            true
        } else {
            collector.emit(null)
            false
        }
}
