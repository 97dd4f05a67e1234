/*
 * Wraps each DAI error as a WPPlayerException and logs it through the analytics logger, or prints
 * it when no logger is set.
 */
package pl.wp.player.dai

import pl.wp.player.WPPlayerException
import pl.wp.player.analytics.AnalyticsHolder

/**
 * Wrapper around DAI ads error callback.
 */
internal object DaiEventErrorHandler : (Throwable) -> Unit {

    override operator fun invoke(throwable: Throwable) {
        val culprit = WPPlayerException.from(throwable)
        AnalyticsHolder.logger?.logError(culprit) ?: println(culprit)
    }
}
