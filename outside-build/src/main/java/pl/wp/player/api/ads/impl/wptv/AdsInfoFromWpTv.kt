/*
 * Maps a VAST-style XML ad response onto nested, mutable data classes through Simple XML
 * annotations, so that the library's serializer can fill the tree by reflection. The root holds
 * optional player parameters and a list of ads. Each ad has an InLine with impressions, creatives
 * and extensions. Each creative can carry a linear video part, non-linear overlays and companions.
 * Most mappings set required = false, so a missing element or attribute leaves its field null. Any
 * mapping without that flag must be present, or parsing fails. Every property has a default, which
 * gives each class the no-argument constructor that reflection needs.
 */
package pl.wp.player.api.ads.impl.wptv

import org.simpleframework.xml.Attribute
import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root
import org.simpleframework.xml.Text

@Root(name = "VAST")
data class AdsInfoFromWpTv(
    @field:Element(name = "GwpParameters", required = false)
    var gwpParameters: GwpParameters? = null,
    @field:ElementList(inline = true, required = false)
    var ads: List<Ad>? = null
) {

    /**
     * Holds optional segment-count limits for video and audio blocks, plus the Capp element.
     */
    data class GwpParameters(
        @field:Element(name = "MaxVideoBlockSegmentCount", required = false)
        var maxVideoBlockSegmentCount: Int? = null,
        @field:Element(name = "MaxAudioBlockSegmentCount", required = false)
        var maxAudioBlockSegmentCount: Int? = null,
        @field:Element(name = "Capp", required = false)
        var capping: Capping? = null
    )

    /**
     * The id attribute is optional, but InLine is required, so an Ad without an InLine element
     * makes parsing fail.
     */
    @Root(name = "Ad")
    data class Ad(
        @field:Attribute(name = "id", required = false)
        var campaignId: String? = null,
        @field:Element(name = "InLine")
        var inLine: InLine? = null
    ) {
        /**
         * Reads only the first creative's Linear. For example, with creatives [Creative(linear =
         * Linear(skipOffset = "00:00:05")), another], the result is "00:00:05" and the second
         * creative is ignored. Any null link or an empty list yields null.
         */
        val skipOffset: String?
            get() = inLine?.creatives?.firstOrNull()?.linear?.skipOffset
    }

    /**
     * AdTitle and the Creatives wrapper are required. Impressions are inline, so they repeat
     * directly inside InLine.
     */
    data class InLine(
        @field:Element(name = "AdTitle")
        var adTitle: String? = null,
        @field:ElementList(inline = true, required = false)
        var impressions: List<Impression>? = null,
        @field:ElementList(name = "Creatives")
        var creatives: List<Creative>? = null,
        @field:ElementList(name = "Extensions", required = false)
        var extensions: List<Extension>? = null
    )

    /**
     * The element's text content is stored as the impression URL.
     */
    @Root(name = "Impression")
    data class Impression(
        @field:Text(required = false)
        var url: String? = null
    )


    /**
     * The type attribute is required. The options repeat inline inside the Extension element.
     */
    @Root(name = "Extension")
    data class Extension(
        @field:Attribute(name = "type")
        var type: String? = null,
        @field:ElementList(inline = true, required = false)
        var options: List<Option>? = null
    )

    /**
     * A name/value pair taken from the two optional attributes of an option element.
     */
    @Element(name = "option")
    data class Option(
        @field:Attribute(name = "name", required = false)
        var name: String? = null,
        @field:Attribute(name = "value", required = false)
        var value: String? = null
    )

    /**
     * GwpCreationParameters and Linear are required in every creative. NonLinearAds and
     * CompanionAds may be absent.
     */
    @Root(name = "Creative")
    data class Creative(
        @field:Element(name = "GwpCreationParameters")
        var gwpCreationParameters: GwpCreationParameters? = null,
        @field:Element(name = "Linear")
        var linear: Linear? = null,
        @field:Element(name = "NonLinearAds", required = false)
        var nonLinearAds: NonLinearAds? = null,
        @field:ElementList(name = "CompanionAds", required = false)
        var companionAds: List<Companion>? = null
    )

    /**
     * Form is required. SegmentCount stays null when the element is absent.
     */
    data class GwpCreationParameters(
        @field:Element(name = "Form")
        var form: String? = null,
        @field:Element(name = "SegmentCount", required = false)
        var segmentCount: Int? = null
    )

    /**
     * The text content of the Capp element is kept as a URL string.
     */
    @Root(name = "Capp")
    data class Capping(
        @field:Text(required = false)
        var url: String? = null
    )

    /**
     * skipoffset is kept as the raw attribute string, with no time parsing here. Each list comes
     * from its own wrapper element.
     */
    data class Linear(
        @field:Attribute(name = "skipoffset", required = false)
        var skipOffset: String? = null,
        @field:ElementList(name = "TrackingEvents", required = false)
        var trackingEvents: List<TrackingEvent>? = null,
        @field:ElementList(name = "VideoClicks", required = false)
        var clicksThrough: List<VideoClickThrough>? = null,
        @field:ElementList(name = "MediaFiles", required = false)
        var mediaFiles: List<MediaFile>? = null,
        @field:Element(name = "Tag", required = false)
        var tag: String? = null
    )

    /**
     * The event attribute is required. The text content is the URL to call for that event.
     */
    data class TrackingEvent(
        @field:Attribute(name = "event")
        var type: String? = null,
        @field:Text(required = false)
        var url: String? = null
    )

    /**
     * Shared by the video, non-linear and companion click types, so callers can read the URL
     * without knowing which element it came from.
     */
    interface ClickThrough {
        var url: String?
    }

    /**
     * Maps ClickThrough elements inside the VideoClicks wrapper.
     */
    @Root(name = "ClickThrough")
    data class VideoClickThrough(
        @field:Text(required = false) override var url: String? = null
    ) : ClickThrough

    /**
     * Only the text content of each media file is mapped.
     */
    data class MediaFile(
        @field:Text(required = false)
        var url: String? = null
    )

    /**
     * NonLinear entries are inline and required, so at least the element must appear inside
     * NonLinearAds.
     */
    data class NonLinearAds(
        @field:ElementList(name = "TrackingEvents", required = false)
        var trackingEvents: List<TrackingEvent>? = null,
        @field:ElementList(inline = true, name = "NonLinear")
        var nonLinears: List<NonLinear>? = null
    )

    /**
     * width and height are required attributes when parsed. Their defaults of 0 matter only when
     * the object is built in code.
     */
    @Root(name = "NonLinear")
    data class NonLinear(
        @field:Attribute(name = "width")
        var width: Int? = 0,
        @field:Attribute(name = "height")
        var height: Int? = 0,
        @field:ElementList(inline = true, name = "StaticResource", required = false)
        var staticResources: List<StaticResource>? = null,
        @field:ElementList(inline = true, name = "HTMLResource", required = false)
        var htmlResources: List<HtmlResource>? = null,
        @field:ElementList(inline = true, name = "IFrameResource", required = false)
        var iFrameResources: List<IFrameResource>? = null,
        @field:ElementList(
            inline = true,
            name = "NonLinearClickThrough",
            required = false
        )
        var clicksThrough: List<NonLinearClickThrough>? = null
    )

    /**
     * Shared by NonLinear and Companion. The creativeType attribute is optional.
     */
    @Root(name = "StaticResource")
    data class StaticResource(
        @field:Attribute(name = "creativeType", required = false)
        var type: String? = null,
        @field:Text(required = false)
        var url: String? = null
    )

    /**
     * The text content is kept as raw HTML.
     */
    @Root(name = "HTMLResource")
    data class HtmlResource(
        @field:Text(required = false)
        var htmlCode: String? = null
    )

    /**
     * The text content is the frame URL.
     */
    @Root(name = "IFrameResource")
    data class IFrameResource(
        @field:Text(required = false)
        var url: String? = null
    )

    @Root(name = "NonLinearClickThrough")
    data class NonLinearClickThrough(@field:Text(required = false) override var url: String? = null) :
        ClickThrough

    /**
     * Mirrors NonLinear but also carries its own tracking events, and its click URLs come from
     * CompanionClickThrough elements.
     */
    @Root(name = "Companion")
    data class Companion(
        @field:Attribute(name = "width")
        var width: Int? = 0,
        @field:Attribute(name = "height")
        var height: Int? = 0,
        @field:ElementList(inline = true, name = "StaticResource", required = false)
        var staticResources: List<StaticResource>? = null,
        @field:ElementList(inline = true, name = "HTMLResource", required = false)
        var htmlResources: List<HtmlResource>? = null,
        @field:ElementList(inline = true, name = "IFrameResource", required = false)
        var iFrameResources: List<IFrameResource>? = null,
        @field:ElementList(name = "TrackingEvents", required = false)
        var trackingEvents: List<TrackingEvent>? = null,
        @field:ElementList(
            inline = true,
            name = "CompanionClickThrough",
            required = false
        )
        var clicksThrough: List<CompanionClickThrough>? = null
    )

    /**
     * The text content is the click URL for a companion.
     */
    @Root(name = "CompanionClickThrough")
    data class CompanionClickThrough(
        @field:Text(required = false) override var url: String? = null
    ) :
        ClickThrough
}
