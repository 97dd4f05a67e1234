/*
 * Turns an ad request into a call on the ads API and maps the parsed response into the player's
 * AdsInfo model. The clip's ad type picks the endpoint path. The query builder turns the request
 * params, service name and clip config into the query map. Overrides passed to
 * addAdsApiParamsOverrides go to that same builder, which also builds the query for each
 * callForAdsInfo.
 */
package pl.wp.player.api.ads.impl.wptv

import io.reactivex.Observable
import player.base.core.config.ClipConfig
import pl.wp.player.api.ads.impl.wptv.converter.AdInfosConverter
import pl.wp.player.entity.AdType
import pl.wp.player.model.AdsInfo

internal class AdsServiceImpl(
    private val adsInfoRekWpApi: AdsInfoRekWpApi,
    private val adsQueryBuilder: AdsQueryBuilder
) : AdsService {

    /**
     * The when has no else branch, so adding an AdType value makes this fail to compile until the
     * new value is mapped.
     */
    private fun getAdsUrl(adType: AdType): String =
        when (adType) {
            AdType.AUDIO -> AD_AAD_XML_URL
            AdType.VIDEO -> AD_MAPP_XML_URL
        }

    private fun getQueryMap(
        adsRequestParams: AdsRequestParams,
        serviceName: String,
        clipConfig: ClipConfig
    ): Map<String, Any?> =
        adsQueryBuilder.createQueryMap(adsRequestParams, serviceName, clipConfig)

    override fun addAdsApiParamsOverrides(adsApiParamsOverrides: Map<String, Any>?) {
        // A null map does nothing; otherwise the builder gets each entry as a separate parameter
        // and value.
        adsApiParamsOverrides?.forEach { (param, value) ->
            adsQueryBuilder.overrideQueryParams(param, value)
        }
    }

    override fun callForAdsInfo(
        adsRequestParams: AdsRequestParams,
        serviceName: String,
        clipConfig: ClipConfig
    ): Observable<AdsInfo> =
        adsInfoRekWpApi.call(
            url = getAdsUrl(clipConfig.adType),
            query = getQueryMap(adsRequestParams, serviceName, clipConfig)
        ).map { AdInfosConverter.toAdsInfo(it) }

    companion object {

        private const val AD_AAD_XML_URL = "aad.xml"
        private const val AD_MAPP_XML_URL = "mapp.xml"
    }
}
