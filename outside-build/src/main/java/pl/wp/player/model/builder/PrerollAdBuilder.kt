/*
 * Builds a plain preroll video ad from the collected fields, mapping the clip URLs to resource
 * URLs.
 */
package pl.wp.player.model.builder

import pl.wp.player.WPPlayerException
import pl.wp.player.model.ads.Advertisement
import pl.wp.player.model.ads.Preroll

class PrerollAdBuilder : AdBuilder() {

    override fun build(): Advertisement {
        // Rejects a builder whose clip list is still empty, such as one on which neither
        // setClipUrl nor withClipUrls was called.
        if (clipUrls.isEmpty()) {
            throw WPPlayerException("Clip url not set")
        }

        return Preroll(
            resourceUrls = clipUrls,
            clickThroughUrl = clickThroughUrl,
            segmentCount = segmentCount,
            campaignId = campaignId,
            adTitle = adTitle,
            trackingEventUrls = trackingEventUrls,
            adPool = adPool,
            additionalAdData =  additionalAdData,
            extensions = adExtensions
        )
    }
}
