package pl.wp.player.api.ads.impl.wptv

import player.base.core.config.ClipConfig
import pl.wp.player.model.AdsInfo
import q.a.o_2

interface AdsService {

    /**
     * Builds an ad request from the parameters, service name and clip config.
     */
    fun callForAdsInfo(
        adsRequestParams: AdsRequestParams,
        serviceName: String,
        clipConfig: ClipConfig
    ): o_2<AdsInfo>

    fun addAdsApiParamsOverrides(adsApiParamsOverrides: Map<String, Any>?)
}
