/*
 * Supplies a big player ad request with only default settings.
 */
package pl.wp.android.openfm.ui.ads.requests

import shared.app.main.feature.ui.ads.AdRequest

object GetBigPlayerAdRequestWithDefaults : (() -> AdRequest) {

    override fun invoke() = AdRequest()
}
