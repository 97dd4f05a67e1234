/*
 * Midroll audio ad data class; every Advertisement field is a constructor value, so equality and
 * copy cover them all.
 */
package pl.wp.player.model.ads

import lib.player.core.layout.clip.ClipLayoutInitData
import pl.wp.player.api.ads.impl.wptv.AdExtension
import pl.wp.player.api.ads.impl.wptv.AdditionalAdData
import pl.wp.player.entity.ClipType
import pl.wp.player.model.ClipEvent

data class MidrollAudio(
    override val resourceUrls: List<String>,
    override val trackingEventUrls: Map<ClipEvent, List<String>>,
    override val adPool: String?,
    override val segmentCount: Int,
    override val additionalAdData: AdditionalAdData?,
    override val adTitle: String?,
    override val campaignId: String?,
    override val extensions: List<AdExtension>,
) : Advertisement {
    /**
     * A getter, so a new object from the fixed MIDROLL_AUDIO type on each read, outside equals.
     */
    override val clipLayoutInitData: ClipLayoutInitData
        get() = ClipLayoutInitData(ClipType.MIDROLL_AUDIO)
}
