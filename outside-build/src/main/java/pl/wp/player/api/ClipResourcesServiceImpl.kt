/*
 * Fetches ad info through AdsService, reports the outcome to analytics, and maps each result
 * together with the clip config into ClipResources. Errors from the ad call are not passed on:
 * once a failure event is logged, the stream emits empty ads info, so the mapping still runs.
 * Parameter overrides go straight to AdsService. Events go to AnalyticsHolder.reporter when one is
 * set, and otherwise are only printed.
 */
package pl.wp.player.api

import player.sdk.core.ClipResourcesFactory
import player.sdk.core.config.ClipConfig
import player.sdk.core.analytics.AnalyticsHolder
import player.sdk.core.analytics.events.ads.AdvertFailureEvent
import player.sdk.core.analytics.events.ads.AdvertSuccessEvent
import io.reactivex.Observable
import pl.wp.player.api.ads.impl.wptv.AdsRequestParams
import pl.wp.player.api.ads.impl.wptv.AdsService
import pl.wp.player.entity.ClipType
import pl.wp.player.model.AdsInfo
import pl.wp.player.model.Clip
import pl.wp.player.model.ClipResources
import pl.wp.player.model.emptyAdsInfo

internal class ClipResourcesServiceImpl(private val adsService: AdsService) : ClipResourcesService {

    /**
     * Each emitted AdsInfo, real or empty, becomes one ClipResources built from the same
     * clipConfig.
     */
    override fun requestAds(params: AdsRequestParams, serviceName: String, clipConfig: ClipConfig): Observable<ClipResources> {
        return getAds(params, serviceName, clipConfig)
            .map { ClipResourcesFactory.Mapper.map(clipConfig = clipConfig, adsInfo = it) }
    }

    override fun addAdsApiParamsOverrides(adsApiParamsOverrides: Map<String, Any>?) {
        adsService.addAdsApiParamsOverrides(adsApiParamsOverrides)
    }

    private fun getAds(params: AdsRequestParams, serviceName: String, clipConfig: ClipConfig): Observable<AdsInfo> {
        // Success and failure are logged before a failure falls back to empty ads info.
        return adsService.callForAdsInfo(params, serviceName, clipConfig)
            .doOnNext { adInfo: AdsInfo -> logGettingAdvertSuccess(adInfo.availableAds) }
            .doOnError { logGettingAdvertFailure(it) }
            .onErrorReturn { emptyAdsInfo() }
    }

    private fun logGettingAdvertSuccess(ads: List<Clip>) {
        // Ads are grouped by clip type, and a type with no ads falls back to 0. For example, two
        // PREROLL ads and one IMA3 ad give adsTotal 3, prerollTotal 2, ima3Total 1 and 0 for the
        // other totals. adsTotal also counts ads of types that are not broken out.
        val groupedAds = ads.groupBy { it.clipLayoutInitData.clipType }
        AdvertSuccessEvent(
            adsTotal = ads.count(),
            prerollTotal = groupedAds[ClipType.PREROLL]?.count() ?: 0,
            prerollSkippableTotal = groupedAds[ClipType.PREROLL_SKIPPABLE]?.count() ?: 0,
            audioTotal = groupedAds[ClipType.MIDROLL_AUDIO]?.count() ?: 0,
            videoTotal = groupedAds[ClipType.MIDROLL_VIDEO]?.count() ?: 0,
            ima3Total = groupedAds[ClipType.IMA3]?.count() ?: 0
        )
            .also { event ->
                val reporter = AnalyticsHolder.reporter
                // Without a reporter the event is only printed, so nothing reaches analytics.
                if (reporter != null) reporter.logEvent(event) else println(event.toString())
            }
    }

    private fun logGettingAdvertFailure(throwable: Throwable) {
        // The event carries only the throwable's message, which may be null.
        AdvertFailureEvent(throwable.message)
            .also { event ->
                val reporter = AnalyticsHolder.reporter
                if (reporter != null) reporter.logEvent(event) else println(event.toString())
            }
    }
}
