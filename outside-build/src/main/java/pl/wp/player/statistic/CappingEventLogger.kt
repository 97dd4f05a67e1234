package pl.wp.player.statistic

import player.engine.core.analytics.AnalyticsHolder
import player.engine.core.analytics.events.CappingRequestEvent

/**
 * The string argument is not used; each call logs one new CappingRequestEvent.
 */
object CappingEventLogger : (str: String) -> Unit {
    override fun invoke(str: String) {
        val event = CappingRequestEvent()
        // Without an installed logger the event goes to stdout
        AnalyticsHolder.logger?.log(event) ?: println(event)
    }
}
