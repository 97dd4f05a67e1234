/*
 * Models a skippable pre-roll ad with the same URLs and metadata as Preroll plus a skip offset,
 * which is handed with ClipType.PREROLL_SKIPPABLE into the clip layout init data.
 */
package pl.wp.player.model.ads

import lib.player.core.layout.clip.ClipLayoutInitData
import pl.wp.player.api.ads.impl.wptv.AdExtension
import pl.wp.player.api.ads.impl.wptv.AdditionalAdData
import pl.wp.player.entity.ClipType
import pl.wp.player.model.Clickable
import pl.wp.player.model.ClipEvent

/**
 * skipOffsetInMillis is private, so outside code reaches it only through clipLayoutInitData,
 * though it still takes part in equals, hashCode and copy.
 */
data class PrerollSkippable(
  private val skipOffsetInMillis: Long,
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
    get() = ClipLayoutInitData(ClipType.PREROLL_SKIPPABLE, skipOffsetInMillis)
}
