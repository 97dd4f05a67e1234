/*
 * Ad clip contract: media URLs, per-event tracking URLs, ad metadata and a null-free tracking
 * lookup.
 */
package pl.wp.player.model.ads

import pl.wp.player.api.ads.impl.wptv.AdExtension
import pl.wp.player.api.ads.impl.wptv.AdditionalAdData
import pl.wp.player.model.Clip
import pl.wp.player.model.ClipEvent

interface Advertisement : Clip {
    val resourceUrls: List<String>
    val trackingEventUrls: Map<ClipEvent, List<String>>
    val adPool: String?
    val segmentCount: Int
    val additionalAdData: AdditionalAdData?
    val adTitle: String?
    val campaignId: String?
    val extensions: List<AdExtension>

    /**
     * Events absent from the map give an empty list instead of null.
     */
    fun getEventTrackingUrls(event: ClipEvent): List<String> = trackingEventUrls[event].orEmpty()
}
