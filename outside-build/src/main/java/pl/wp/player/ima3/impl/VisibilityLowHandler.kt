/*
 * When called, disposes the ads loader's current disposable, if there is one, and records that the
 * player container is less than half visible. It prints to standard output when no logger is set.
 */
package pl.wp.player.ima3.impl

import sdk.video.core.ima.player.Ima3PlayerAdsLoader
import sdk.video.core.log.WPPlayerLog

class VisibilityLowHandler(
    private val loader: Ima3PlayerAdsLoader
) : (Long) -> Unit {

    override fun invoke(time: Long) {
        loader.disposable?.dispose()

        val logger = WPPlayerLog.logger
        if (logger != null) {
            logger.log("Player container visibility is less than half")
        } else {
            println("Player container visibility is less than half")
        }
    }
}
