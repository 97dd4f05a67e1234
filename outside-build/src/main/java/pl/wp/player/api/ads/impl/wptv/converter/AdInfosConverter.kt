/*
 * Builds the player's AdsInfo from the ad server response, using zero, an empty list or null
 * wherever parts of the response are missing.
 */
package pl.wp.player.api.ads.impl.wptv.converter

import player.base.core.util.getCappingUrl
import pl.wp.player.api.ads.impl.wptv.AdsInfoFromWpTv
import pl.wp.player.model.AdsInfo

internal object AdInfosConverter {

    /**
     * maxBlockSegmentCount fills both the first and the third argument, and the second is fixed at
     * 0.
     */
    fun toAdsInfo(adsInfoFromWpTv: AdsInfoFromWpTv) =
        AdsInfo(
            adsInfoFromWpTv.gwpParameters?.maxBlockSegmentCount ?: 0,
            0,
            adsInfoFromWpTv.gwpParameters?.maxBlockSegmentCount ?: 0,
            adsInfoFromWpTv.ads?.toAdvertisements() ?: emptyList(),
            adsInfoFromWpTv.gwpParameters?.capping?.url?.getCappingUrl()
        )
}
