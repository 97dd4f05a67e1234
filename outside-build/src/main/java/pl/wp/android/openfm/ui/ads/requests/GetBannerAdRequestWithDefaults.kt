/*
 * Supplies a banner ad request with only the default settings.
 */
package pl.wp.android.openfm.ui.ads.requests

import shared.app.main.feature.ui.ads.AdRequest

object GetBannerAdRequestWithDefaults : (() -> AdRequest) {

    override fun invoke() = AdRequest()
}
