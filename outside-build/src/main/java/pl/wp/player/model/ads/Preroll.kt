/*
 * Models a non-skippable pre-roll ad: the constructor carries its media, per-event tracking and
 * click-through URLs plus campaign metadata, and the layout data only tags the clip as
 * ClipType.PREROLL.
 */
package pl.wp.player.model.ads

import lib.player.core.layout.clip.ClipLayoutInitData
import pl.wp.player.api.ads.impl.wptv.AdExtension
import pl.wp.player.api.ads.impl.wptv.AdditionalAdData
import pl.wp.player.entity.ClipType
import pl.wp.player.model.Clickable
import pl.wp.player.model.ClipEvent

/**
 * Being a data class, equals, hashCode and copy cover the constructor fields only, not
 * clipLayoutInitData.
 */
data class Preroll(
  override val resourceUrls: List<String>,
  override val trackingEventUrls: Map<ClipEvent, List<String>>,
  override val clickThroughUrl: String?,
  override val adPool: String?,
  override val segmentCount: Int,
  override val additionalAdData: AdditionalAdData?,
  override val adTitle: String?,
  override val campaignId: String?,
  override val extensions: List<AdExtension>
) : Advertisement, Clickable {
  // A fresh instance is built on every access.
  override val clipLayoutInitData: ClipLayoutInitData
    get() = ClipLayoutInitData(ClipType.PREROLL)
}
