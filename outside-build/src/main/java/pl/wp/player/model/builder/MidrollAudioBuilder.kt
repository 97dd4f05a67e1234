/*
 * Builds a midroll audio ad from the collected fields. Unlike the video builders, it passes on no
 * click-through URL.
 */
package pl.wp.player.model.builder

import pl.wp.player.WPPlayerException
import pl.wp.player.model.ads.Advertisement
import pl.wp.player.model.ads.MidrollAudio

class MidrollAudioBuilder : AdBuilder() {

    override fun build(): Advertisement {
        // At least one clip URL is required, and an empty list fails with WPPlayerException before
        // anything is built.
        if (clipUrls.isEmpty()) {
            throw WPPlayerException("Clip url not set")
        }

        return MidrollAudio(
            resourceUrls = clipUrls,
            additionalAdData = additionalAdData,
            segmentCount = segmentCount,
            campaignId = campaignId,
            adTitle = adTitle,
            trackingEventUrls = trackingEventUrls,
            adPool = adPool,
            extensions = adExtensions
        )
    }
}
