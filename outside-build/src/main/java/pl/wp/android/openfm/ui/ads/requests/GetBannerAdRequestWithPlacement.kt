/*
 * Supplies a banner ad request aimed at the banner placement from AdPlacements.
 */
package pl.wp.android.openfm.ui.ads.requests

import pl.wp.android.openfm.ui.ads.tabula.AdPlacements
import shared.app.main.feature.ui.ads.AdRequest

object GetBannerAdRequestWithPlacement : (() -> AdRequest) {

    override fun invoke() = AdRequest(
        adPlacement = AdPlacements.BANNER.placement
    )
}
