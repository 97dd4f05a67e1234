/*
 * Midroll video ad data class; like the audio variant it carries every Advertisement field, and it
 * also implements Clickable through a nullable click-through URL.
 */
package pl.wp.player.model.ads

import lib.player.core.layout.clip.ClipLayoutInitData
import pl.wp.player.api.ads.impl.wptv.AdExtension
import pl.wp.player.api.ads.impl.wptv.AdditionalAdData
import pl.wp.player.entity.ClipType
import pl.wp.player.model.Clickable
import pl.wp.player.model.ClipEvent

data class MidrollVideo(
    override val resourceUrls: List<String>,
    override val trackingEventUrls: Map<ClipEvent, List<String>>,
    override val clickThroughUrl: String?,
    override val adPool: String?,
    override val segmentCount: Int,
    override val additionalAdData: AdditionalAdData?,
    override val adTitle: String?,
    override val campaignId: String?,
    override val extensions: List<AdExtension>,
) : Advertisement, Clickable {
    /**
     * Computed per read from the fixed MIDROLL_VIDEO type and excluded from equals and copy.
     */
    override val clipLayoutInitData: ClipLayoutInitData
        get() = ClipLayoutInitData(ClipType.MIDROLL_VIDEO)
}
