/*
 * Wraps any Throwable in a MissingCappingUrlEvent and logs it, or prints it to stdout when
 * AnalyticsHolder has no logger.
 */
package pl.wp.player.statistic

import player.engine.core.analytics.AnalyticsHolder
import player.engine.core.analytics.events.MissingCappingUrlEvent

object MissingCappingUrlLogger : (error: Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        val event = MissingCappingUrlEvent(error)
        AnalyticsHolder.logger?.log(event) ?: println(event)
    }
}
