/*
 * Error callback for a tracking ping that picks its analytics event by whether the bundle carries
 * a clip event. A clip-bound bundle yields a ClipTrackingErrorEvent that keeps its event type, and
 * any other bundle yields a UrlTrackingErrorEvent that names the failed URL. Either event is
 * printed to stdout when no logger is set.
 */
package pl.wp.player.statistic

import io.reactivex.functions.Consumer
import player.engine.core.analytics.AnalyticsHolder
import player.engine.core.analytics.events.ClipTrackingErrorEvent
import player.engine.core.analytics.events.UrlTrackingErrorEvent
import player.engine.core.tracking.TrackingBundle

class TrackingFailureReporter(private val bundle: TrackingBundle) : Consumer<Throwable> {
    override fun accept(error: Throwable) {
        val clipEvent = bundle.clipEvent
        if (clipEvent != null) {
            val event = ClipTrackingErrorEvent(clipEvent, bundle.eventType, error)
            AnalyticsHolder.logger?.log(event) ?: println(event)
        } else {
            val event = UrlTrackingErrorEvent(bundle.url, error)
            AnalyticsHolder.logger?.log(event) ?: println(event)
        }
    }
}
