/*
 * Routes DAI events to a DaiEventHandler: time events go to ad handling with the clip config, and
 * end events reload this callback's clip resources and resume playback.
 */
package pl.wp.player.dai

import pl.wp.player.model.ClipResources

/**
 * Callback for returned DAI events. It forwards chosen events to their handler.
 */
internal class DaiEventCallback(
    private val handler: DaiEventHandler,
    private val clipResources: ClipResources
) : (DaiEvent) -> Unit {

    override operator fun invoke(daiEvent: DaiEvent): Unit = with(handler) {
        when (daiEvent) {
            is DaiEventTime -> handleAdEvent(clipResources.clipConfig, daiEvent)
            is DaiEventEnd -> {
                // Resumes only while the current clip is an ad; a null player state counts as not
                // an ad, so nothing happens.
                if (controller.playerState?.isCurrentClipAd() == true) {
                    playerView.setClipResources(clipResources)
                    playerView.play()
                }
            }
        }
    }
}
