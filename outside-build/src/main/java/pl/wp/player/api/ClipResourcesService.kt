package pl.wp.player.api

import player.sdk.core.config.ClipConfig
import pl.wp.player.api.ads.impl.wptv.AdsRequestParams
import pl.wp.player.model.ClipResources
import q.a.o_2

/**
 * Service responsible for creating [ClipResources].
 */
internal interface ClipResourcesService {

    /**
     * Produces clip resources combining clipConfig with ads requested for params and serviceName.
     */
    fun requestAds(params: AdsRequestParams, serviceName: String, clipConfig: ClipConfig): o_2<ClipResources>

    /**
     * Null is accepted and forwarded as is.
     */
    fun addAdsApiParamsOverrides(adsApiParamsOverrides: Map<String, Any>?)
}
