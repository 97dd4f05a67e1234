/*
 * Converts any Throwable with WPPlayerException.from and sends it to WPPlayerLog.logger, or prints
 * it to standard output when no logger is set.
 */
package pl.wp.player.ima3.impl

import pl.wp.player.WPPlayerException
import sdk.video.core.log.WPPlayerLog

object ErrorLogger : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        val exception = WPPlayerException.from(error)

        val logger = WPPlayerLog.logger
        if (logger != null) {
            logger.logError(exception)
        } else {
            println(exception)
        }
    }
}
