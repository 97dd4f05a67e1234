/*
 * Completion callback for a tracking ping that logs a ClipTrackingSuccessEvent, or prints it when
 * no logger is set.
 */
package pl.wp.player.statistic

import io.reactivex.functions.Action
import player.engine.core.analytics.AnalyticsHolder
import player.engine.core.analytics.events.ClipTrackingSuccessEvent
import player.engine.core.tracking.TrackingBundle

class TrackingSuccessReporter(private val bundle: TrackingBundle) : Action {
    override fun run() {
        // Bundles without a clip event report nothing on success, although they do report
        // failures.
        bundle.clipEvent?.let { clipEvent ->
            val event = ClipTrackingSuccessEvent(clipEvent, bundle.eventType)
            AnalyticsHolder.logger?.log(event) ?: println(event)
        }
    }
}
