/*
 * Collects advertisement fields through chained setters that each return the same builder, and
 * leaves build() to subclasses that turn them into one concrete Advertisement. The companion
 * factories choose the subclass. build() reads whatever the fields hold at the moment it is
 * called, so all setters must run first.
 */
package pl.wp.player.model.builder

import pl.wp.player.api.ads.impl.wptv.AdExtension
import pl.wp.player.api.ads.impl.wptv.AdditionalAdData
import pl.wp.player.model.ClipEvent
import pl.wp.player.model.ads.Advertisement

abstract class AdBuilder {

    companion object {

        fun preroll(): AdBuilder = PrerollAdBuilder()

        fun midrollVideo(): AdBuilder = MidrollVideoAdBuilder()

        fun midrollAudio(): AdBuilder = MidrollAudioBuilder()

        /**
         * The skip offset is fixed when the builder is created and no setter can change it.
         */
        fun prerollSkippable(skipOffsetInMillis: Long): AdBuilder = PrerollSkippableBuilder(skipOffsetInMillis)

        fun ima3(ima3Url: String): AdBuilder = Ima3AdBuilder(ima3Url)
    }

    var adPool: String? = null

    var adTitle: String? = null

    var additionalAdData: AdditionalAdData? = null

    var campaignId: String? = null

    var clickThroughUrl: String? = null

    var segmentCount: Int = 0

    var clipUrls: List<String> = emptyList()

    /**
     * Maps each event to an ordered list of URLs, which addEventUrl grows one URL at a time.
     */
    var trackingEventUrls = mutableMapOf<ClipEvent, List<String>>()

    var adExtensions = mutableListOf<AdExtension>()

    /**
     * Replaces any earlier clip list with a one-element list.
     */
    fun setClipUrl(clipUrl: String) : AdBuilder {
        return withClipUrls(listOf(clipUrl))
    }

    /**
     * Open so that a subclass can refuse click-through URLs, as the IMA3 builder does by throwing.
     */
    open fun withClickThroughUrl(url: String?): AdBuilder {
        this.clickThroughUrl = url
        return this
    }

    fun withAdPool(adPool: String?) : AdBuilder {
        this.adPool = adPool
        return this
    }

    fun withAdTitle(adTitle: String?) : AdBuilder {
        this.adTitle = adTitle
        return this
    }

    fun withCampaignId(campaignId: String?) : AdBuilder {
        this.campaignId = campaignId
        return this
    }

    fun withSegmentCount(segmentCount: Int) : AdBuilder {
        this.segmentCount = segmentCount
        return this
    }

    fun withClipUrls(clipUrls: List<String>): AdBuilder {
        this.clipUrls = clipUrls
        return this
    }

    fun addAdExtension(adExtension: AdExtension): AdBuilder {
        adExtensions.add(adExtension)
        return this
    }

    fun addEventUrl(event: ClipEvent, url: String) : AdBuilder {
        // Copies the current list, appends the URL and stores a read-only list; adding URL a twice
        // for the same event keeps both, giving [a, a].
        trackingEventUrls[event] = trackingEventUrls[event].orEmpty().toMutableList().also { it += url }.toList()

        return this
    }

    fun withAdditionalAdData(additionalAdData: AdditionalAdData?) : AdBuilder {
        this.additionalAdData = additionalAdData
        return this
    }

    abstract fun build(): Advertisement
}
