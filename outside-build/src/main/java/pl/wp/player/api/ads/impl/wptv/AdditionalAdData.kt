/*
 * Holds optional non-linear and companion ad creatives as plain data. Each creative has a pixel
 * size plus static, HTML or iframe resources and click-through URLs. Every list defaults to null,
 * so callers must tell an absent list apart from an empty one.
 */
package pl.wp.player.api.ads.impl.wptv

import pl.wp.player.model.ClipEvent

/**
 * Additional ads data like [nonLinears] and [companions].
 */
data class AdditionalAdData(
    val nonLinears: List<NonLinearAd>? = null,
    val companions: List<CompanionAd>? = null
) {

    data class NonLinearAd(
        val width: Int,
        val height: Int,
        val staticResources: List<StaticResource>? = null,
        val htmlResources: List<HtmlResource>? = null,
        val iFrameResources: List<IFrameResource>? = null,
        val clicksThrough: List<String>? = null
    )

    /**
     * Differs from NonLinearAd only by trackingEvents, which gives a list of tracking URLs for
     * each ClipEvent.
     */
    data class CompanionAd(
        val width: Int,
        val height: Int,
        val staticResources: List<StaticResource>? = null,
        val htmlResources: List<HtmlResource>? = null,
        val iFrameResources: List<IFrameResource>? = null,
        val trackingEvents: Map<ClipEvent, List<String>>? = null,
        val clicksThrough: List<String>? = null
    )

    /**
     * The type is kept as a raw string next to the resource URL.
     */
    data class StaticResource(val type: String, val url: String)

    data class HtmlResource(val htmlCode: String)

    data class IFrameResource(val url: String)
}
