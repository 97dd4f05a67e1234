/*
 * Builds a preroll that viewers may skip, adding the skip offset taken in the constructor to the
 * same fields the plain preroll uses.
 */
package pl.wp.player.model.builder

import pl.wp.player.WPPlayerException
import pl.wp.player.model.ads.Advertisement
import pl.wp.player.model.ads.PrerollSkippable

/**
 * The offset is in milliseconds, for example 5000 for five seconds, and is passed on unchanged.
 */
class PrerollSkippableBuilder(private val skipOffsetInMillis: Long) : AdBuilder() {

    override fun build(): Advertisement {
        // Applies the same empty clip list check as the other clip-based builders.
        if (clipUrls.isEmpty()) {
            throw WPPlayerException("Clip url not set")
        }

        return PrerollSkippable(
            resourceUrls = clipUrls,
            clickThroughUrl = clickThroughUrl,
            segmentCount = segmentCount,
            skipOffsetInMillis = skipOffsetInMillis,
            campaignId = campaignId,
            adTitle = adTitle,
            trackingEventUrls = trackingEventUrls,
            adPool = adPool,
            additionalAdData = additionalAdData,
            extensions = adExtensions
        )
    }
}
