/*
 * Contract that turns an ad request for a clip into a stream of clip resources, with a hook for
 * extra ad API parameter overrides.
 */
package pl.wp.player.api

import io.reactivex.Observable
import player.sdk.core.config.ClipConfig
import pl.wp.player.api.ads.impl.wptv.AdsRequestParams
import pl.wp.player.model.ClipResources

/**
 * Service responsible for creating [ClipResources].
 */
internal interface ClipResourcesService {

    fun requestAds(params: AdsRequestParams, serviceName: String, clipConfig: ClipConfig): Observable<ClipResources>

    fun addAdsApiParamsOverrides(adsApiParamsOverrides: Map<String, Any>?)
}
