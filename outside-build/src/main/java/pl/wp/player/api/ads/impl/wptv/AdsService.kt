/*
 * Fetches ads info for a request, service name and clip config, and accepts extra query parameter
 * overrides, where a null map is allowed.
 */
package pl.wp.player.api.ads.impl.wptv

import io.reactivex.Observable
import player.base.core.config.ClipConfig
import pl.wp.player.model.AdsInfo

interface AdsService {

    fun callForAdsInfo(
        adsRequestParams: AdsRequestParams,
        serviceName: String,
        clipConfig: ClipConfig
    ): Observable<AdsInfo>

    fun addAdsApiParamsOverrides(adsApiParamsOverrides: Map<String, Any>?)
}
