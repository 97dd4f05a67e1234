/*
 * Builds a midroll video ad, passing the clip URLs on as its resources along with click-through,
 * tracking and extension data.
 */
package pl.wp.player.model.builder

import pl.wp.player.WPPlayerException
import pl.wp.player.model.ads.Advertisement
import pl.wp.player.model.ads.MidrollVideo

class MidrollVideoAdBuilder : AdBuilder() {

    override fun build(): Advertisement {
        // An empty clip list, which is the default when no clip URL was set, aborts with
        // WPPlayerException.
        if (clipUrls.isEmpty()) {
            throw WPPlayerException("Clip url not set")
        }

        return MidrollVideo(
            resourceUrls = clipUrls,
            clickThroughUrl = clickThroughUrl,
            segmentCount = segmentCount,
            campaignId = campaignId,
            adTitle = adTitle,
            trackingEventUrls = trackingEventUrls,
            adPool = adPool,
            extensions = adExtensions,
            additionalAdData = additionalAdData
        )
    }
}
