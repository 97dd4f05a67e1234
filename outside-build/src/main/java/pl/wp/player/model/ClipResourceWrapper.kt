/*
 * Pairs a main clip with the request parameters for its ads.
 */
package pl.wp.player.model

import pl.wp.player.api.ads.impl.wptv.AdsRequestParams

data class ClipResourceWrapper(
    val mainClip: MainClip,
    val adsRequestParams: AdsRequestParams
)
