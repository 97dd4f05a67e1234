package pl.wp.player.statistic

import player.engine.core.analytics.AnalyticsHolder
import player.engine.core.analytics.events.MissingCappingUrlEvent

object MissingCappingUrlLogger : (@ParameterName(name = "it") Throwable) -> Unit {
    override fun invoke(it: Throwable) {
        // The throwable travels inside the event; without a logger it goes to stdout.
        val event = MissingCappingUrlEvent(it)
        AnalyticsHolder.logger?.log(event) ?: println(event)
    }
}
