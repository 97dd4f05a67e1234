/*
 * Builds an IMA3 ad from the tag URL given at construction plus the shared builder fields; clip
 * URLs and additional ad data are not passed on.
 */
package pl.wp.player.model.builder

import pl.wp.player.model.ads.Ima3Ad

class Ima3AdBuilder(private val ima3Url: String) : AdBuilder() {

    /**
     * Calling this always throws, so it can never be chained.
     */
    override fun withClickThroughUrl(url: String?): Nothing =
        throw UnsupportedOperationException("Ima3 builder does not support clicks through.")

    override fun build(): Ima3Ad {
        return Ima3Ad(
            ima3AdTagUrl = ima3Url,
            trackingEvents = trackingEventUrls,
            adPool = adPool,
            segmentCount = segmentCount,
            adTitle = adTitle,
            campaignId = campaignId,
            adExtensions = adExtensions
        )
    }
}
