/*
 * Builds the query map for the ad info request from fixed constants, request parameters, the
 * service name, clip statistics and player config flags, then applies overrides set by callers.
 */
package pl.wp.player.api.ads.impl.wptv

import sdk.player.core.PlayerSettings
import player.base.core.config.ClipConfig
import pl.wp.player.exception.PlayerConfigNotInitializedException

import java.util.Random

private const val STATIC_RESPONSE_VERSION = 1
private const val STATIC_HANDLER = 0
private const val STATIC_PWA_ADBD = 0
private const val STATIC_MID = 1

internal class AdsQueryBuilder {

    /**
     * Overrides last as long as this builder and apply to every later createQueryMap call; setting
     * the same key again replaces the earlier value.
     */
    private val overrides = HashMap<String, Any?>()

    internal fun createQueryMap(
        adsRequestParams: AdsRequestParams,
        serviceName: String,
        clipConfig: ClipConfig
    ): Map<String, Any?> {
        // Throws PlayerConfigNotInitializedException when PlayerSettings.playerConfig is null.
        // Flags become 1 or 0, and norvcap is 1 or null. "_" is a random number from 0 to 99998,
        // so repeated requests differ.
        val baseConfig = mapOf(
            "responseVersion" to STATIC_RESPONSE_VERSION,
            "handler" to STATIC_HANDLER,
            "PWA_adbd" to STATIC_PWA_ADBD,
            "rekid" to adsRequestParams.rekid,
            "sn" to serviceName,
            "vbtype" to adsRequestParams.videoBlockType,
            "vbduration" to adsRequestParams.videoBlockDuration,
            "duration" to adsRequestParams.duration,
            "abduration" to adsRequestParams.audioBlockDuration,
            "minage" to adsRequestParams.minage,
            "drastic" to adsRequestParams.drastic,
            "mid" to adsRequestParams.mid,
            "mpe" to "editorial",
            "mit" to STATIC_MID,
            "min" to clipConfig.statistics.getStatisticValue(),
            "mmu" to if ((PlayerSettings.playerConfig ?: throw PlayerConfigNotInitializedException()).isMmu()) 1 else 0,
            "wifi" to if ((PlayerSettings.playerConfig ?: throw PlayerConfigNotInitializedException()).isWifi()) 1 else 0,
            "appSsl" to 1,
            "norvcap" to if (adsRequestParams.cappingEnabled) 1 else null,
            "_" to Random().nextInt(99999)
        )

        // Entries on the right win, so an override keyed "sn" replaces serviceName.
        return baseConfig + overrides
    }

    internal fun overrideQueryParams(key: String, value: Any?) {
        overrides.put(key, value)
    }
}
