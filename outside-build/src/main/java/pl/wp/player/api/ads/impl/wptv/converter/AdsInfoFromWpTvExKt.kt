/*
 * Turns ad entries parsed from a WP TV ad response into the player's Advertisement models. It also
 * pulls out their media URLs, tracking URLs, extensions and overlay or companion resources. Each
 * ad is classified by its lowercased inLine title, its creative's form parameter and its skip
 * offset, and toAdvertisement sends it to a matching builder. The first creative of an inLine is
 * the only one read, and most helpers return null or an empty list rather than fail when fields
 * are missing.
 */
package pl.wp.player.api.ads.impl.wptv.converter

import java.util.Locale
import pl.wp.player.api.ads.impl.wptv.AdExtension
import pl.wp.player.api.ads.impl.wptv.AdditionalAdData
import pl.wp.player.api.ads.impl.wptv.AdsInfoFromWpTv
import pl.wp.player.model.ClipEvent
import pl.wp.player.model.ads.Advertisement

const val IMA3 = "ima3"

const val IMA3_VCPM = "ima3_vcpm"

const val VAST_INSTREAM_WRAPPER = "vast_instream_wrapper"

const val PREROLL = "preroll"

const val PREROLL_VCPM = "preroll_vcpm"

const val PREROLLCPV = "prerollcpv"

const val PREROLLCPV_CV = "prerollcpv_cv"

const val PREROLL_SKIP_AD = "prerollskipad"

const val PREROLL_SKIP_AD_VCPM = "prerollskipad_vcpm"

/**
 * An ad counts as a midroll only when its title is a preroll title and the form equals "Midroll"
 * exactly, case included.
 */
val AdsInfoFromWpTv.Ad.isMidroll: Boolean
    get() =
        isPreroll &&
            adPool == "Midroll"

val AdsInfoFromWpTv.Ad.isPreroll: Boolean
    get() = title == PREROLL || title == PREROLL_VCPM

val AdsInfoFromWpTv.Ad.isPrerollSkippable: Boolean
    get() = skipOffset != null

val AdsInfoFromWpTv.Ad.isIma3: Boolean
    get() = (title == IMA3) || (title == IMA3_VCPM) || (title == VAST_INSTREAM_WRAPPER)

val AdsInfoFromWpTv.Ad.isAudio: Boolean
    get() = title == "audio"

/**
 * Lowercased so that, for example, "PreRoll" matches PREROLL; any title comparison made against
 * title must use lowercase constants.
 */
val AdsInfoFromWpTv.Ad.title: String?
    get() = inLine?.adTitle?.lowercase(Locale.getDefault())

val AdsInfoFromWpTv.Ad.adPool: String?
    get() = creative?.gwpCreationParameters?.form

/**
 * Order matters: a midroll also satisfies isPreroll, so it is checked first. Any ad that is not a
 * midroll or IMA3 but has a skipOffset becomes a skippable preroll, whatever its title. Ads
 * matching no case give null.
 */
fun AdsInfoFromWpTv.Ad.toAdvertisement(): Advertisement? = when {
    isMidroll -> toMidrollVideoAd()
    isIma3 -> toIma3Ad()
    isPrerollSkippable -> toPrerollSkippableAd()
    isPreroll -> toPrerollAd()
    isAudio -> toMidrollAudioAd()
    else -> null
}

/**
 * Ads that toAdvertisement cannot classify are dropped, so the result may be shorter than the
 * input.
 */
fun List<AdsInfoFromWpTv.Ad>.toAdvertisements(): List<Advertisement> =
    mapNotNull { it.toAdvertisement() }

val AdsInfoFromWpTv.Ad.creative: AdsInfoFromWpTv.Creative?
    get() = inLine?.creatives?.firstOrNull()

val AdsInfoFromWpTv.Ad.mediaFiles: List<AdsInfoFromWpTv.MediaFile>
    get() = creative?.linear?.mediaFiles ?: emptyList()

/**
 * Precondition: the receiver, its linear and the linear's tag must all be non-null, or a
 * NullPointerException is thrown.
 */
internal val AdsInfoFromWpTv.Creative?.tag: String
    get() = this!!.linear?.tag!!

// Non-HTML files only, WebM files first
val AdsInfoFromWpTv.Ad.videoUrls: List<String>
    get() = mediaFiles
        .filter { it.isHtml.not() }
        .sortedByDescending { it.isWebm }
        .map { it.url }
        .filterNotNull()
        .map { it.safeUrl }

/**
 * Unlike videoUrls, no HTML filtering or WebM reordering is applied here.
 */
internal val AdsInfoFromWpTv.Ad.audioUrls: List<String>
    get() = mediaFiles
        .map { it.url }
        .filterNotNull()
        .map { it.safeUrl }

/**
 * Defaults to 0 when the creative or its parameters are absent.
 */
internal val AdsInfoFromWpTv.Ad.segmentCount: Int
    get() = creative?.gwpCreationParameters?.segmentCount ?: 0

internal val AdsInfoFromWpTv.Ad.adTitle: String?
    get() =
        inLine?.adTitle

/**
 * Extensions without a type and options without a name are dropped, and a missing option value
 * becomes an empty string.
 */
internal fun List<AdsInfoFromWpTv.Extension>.convertToAdExtensions(): List<AdExtension> =
    filter { it.type != null }
        .map { extension ->
            AdExtension(
                type = extension.type!!, // non-null after filter
                options = extension.options?.filter { it.name != null }?.map {
                    AdExtension.Option(
                        name = it.name!!, // non-null after filter
                        value = it.value ?: ""
                    )
                } ?: emptyList()
            )
        }

internal val AdsInfoFromWpTv.Ad.extensions: List<AdExtension>
    get() = inLine?.extensions?.convertToAdExtensions() ?: emptyList()

// NonLinear and Companion resources

fun List<AdsInfoFromWpTv.StaticResource>.convertToSafeStaticResources(): List<AdditionalAdData.StaticResource>? =
    this
        .filter {
            // Both fields are required, so an entry with only a url is discarded.
            it.type != null && it.url != null
        }
        .map {
            // Returns null rather than an empty list when nothing survives, and the other resource
            // converters here do the same.
            AdditionalAdData.StaticResource(
                type = it.type!!,
                url = it.url!!.safeUrl
            )
        }.takeIf { it.isNotEmpty() }

fun List<AdsInfoFromWpTv.IFrameResource>.convertToSafeIFrameResources(): List<AdditionalAdData.IFrameResource>? =
    this
        .filter { it.url != null }
        .map { AdditionalAdData.IFrameResource(url = it.url!!.safeUrl) }
        .takeIf { it.isNotEmpty() }

/**
 * Unlike the resource converters, this returns an empty list, not null, when no URL is present.
 */
fun List<AdsInfoFromWpTv.ClickThrough>.convertToClickThroughUrls(): List<String> =
    map { it.url }.filterNotNull().map { it.safeUrl }

fun List<AdsInfoFromWpTv.HtmlResource>.convertToSafeHtmlResources(): List<AdditionalAdData.HtmlResource>? =
    this
        .filter { it.htmlCode != null }
        .map { AdditionalAdData.HtmlResource(it.htmlCode!!.trim()) }
        .takeIf { it.isNotEmpty() }

/**
 * Wrapping the receiver in a one-item list lets the filters act as guards. The result is null when
 * width or height is missing or when hasResources reports false.
 */
fun AdsInfoFromWpTv.NonLinear.convertToSafe(): AdditionalAdData.NonLinearAd? =
    listOf(this)
        .filter { it.width != null && it.height != null }
        .map { nonLinear ->
            AdditionalAdData.NonLinearAd(
                width = nonLinear.width!!, // non-null after filter
                height = nonLinear.height!!, // non-null after filter
                staticResources = nonLinear.staticResources?.convertToSafeStaticResources(),
                htmlResources = nonLinear.htmlResources?.convertToSafeHtmlResources(),
                iFrameResources = nonLinear.iFrameResources?.convertToSafeIFrameResources(),
                clicksThrough = nonLinear.clicksThrough?.convertToClickThroughUrls()
            )
        }
        .filter { it.hasResources() }
        .firstOrNull()

/**
 * Only checks that the containers exist, so the lists derived from them may still come out null.
 */
fun AdsInfoFromWpTv.Creative.hasAdditionalAdData() = nonLinearAds != null || companionAds != null

val AdsInfoFromWpTv.Creative.nonLinears: List<AdditionalAdData.NonLinearAd>?
    get() = nonLinearAds?.nonLinears
        ?.map { it.convertToSafe() }
        ?.filterNotNull()
        ?.takeIf { it.isNotEmpty() }

val AdsInfoFromWpTv.Creative.companions: List<AdditionalAdData.CompanionAd>?
    get() = companionAds
        ?.map { it.convertToSafe() }
        ?.filterNotNull()
        ?.takeIf { it.isNotEmpty() }

fun AdsInfoFromWpTv.Companion.convertToSafe(): AdditionalAdData.CompanionAd? {
    // Same guard pattern as the NonLinear converter, and the tracking URLs are copied through
    // without conversion.
    return listOf(this)
        .filter { it.width != null && it.height != null }
        .map { companion ->
            AdditionalAdData.CompanionAd(
                width = companion.width!!, // non-null after filter
                height = companion.height!!, // non-null after filter
                staticResources = companion.staticResources?.convertToSafeStaticResources(),
                htmlResources = companion.htmlResources?.convertToSafeHtmlResources(),
                iFrameResources = companion.iFrameResources?.convertToSafeIFrameResources(),
                trackingEventUrls = companion.trackingEventUrls,
                clicksThrough = companion.clicksThrough?.convertToClickThroughUrls()
            )
        }
        .filter { it.hasResources() }
        .firstOrNull()
}

// Impressions

val AdsInfoFromWpTv.Ad.impressionsAsTrackingEvents: List<AdsInfoFromWpTv.TrackingEvent>
    get() = inLine?.impressions?.map { AdsInfoFromWpTv.TrackingEvent("start", it.url) } ?: emptyList()

// TrackingEvents

@JvmName(name = "convertToTrackingEventUrls")
fun List<AdsInfoFromWpTv.TrackingEvent>.convertToTrackingEventUrls(): Map<ClipEvent, List<String>> =
    groupBy(
        { ClipEvent.fromString(it.type!!) },
        { it.url?.safeUrl }
    ).filterNotNullValuesOnList()

/**
 * Impressions come first, each mapped to a "start" event, followed by the linear creative's own
 * events.
 */
val AdsInfoFromWpTv.Ad.trackingEvents: List<AdsInfoFromWpTv.TrackingEvent>
    get() = impressionsAsTrackingEvents + (creative?.linear?.trackingEvents ?: emptyList())

/**
 * Events are grouped by the ClipEvent parsed from each type, so two "start" impressions with urls
 * a and b end up under one key as [a, b]. A null type throws, and a null url yields a null entry
 * before filterNotNullValuesOnList runs.
 */
val AdsInfoFromWpTv.Ad.trackingEventUrls: Map<ClipEvent, List<String>>
    get() = trackingEvents.convertToTrackingEventUrls()

val AdsInfoFromWpTv.Companion.trackingEventUrls: Map<ClipEvent, List<String>>?
    get() = trackingEvents?.convertToTrackingEventUrls()

val AdsInfoFromWpTv.Ad.additionalAdData: AdditionalAdData?
    get() = listOf(creative)
        .filter { it?.hasAdditionalAdData() ?: false }
        .map {
            // Reads creative again rather than the lambda's item; both refer to the same creative,
            // and either field may be null.
            AdditionalAdData(
                nonLinears = creative?.nonLinears,
                companions = creative?.companions
            )
        }.firstOrNull()

// MediaFiles

fun String.fileTypeEquals(type: String): Boolean =
    this.trim().lowercase(Locale.getDefault()).endsWith(type)

/**
 * Matches on the end of the URL only, so a URL with a query string after ".webm" does not count as
 * WebM.
 */
val AdsInfoFromWpTv.MediaFile.isWebm get() = url?.fileTypeEquals(".webm") ?: false

val AdsInfoFromWpTv.MediaFile.isHtml get() = url?.fileTypeEquals(".html") ?: false

// MediaPlayer

internal val AdsInfoFromWpTv.Ad.clickThroughUrl: String?
    get() = creative
        ?.linear
        ?.clicksThrough
        ?.firstOrNull()
        ?.url
        ?.safeUrl

/**
 * Keeps the text after the first colon, so "00:15" gives 15000. Without a colon the whole string
 * is parsed, and "00:01:30" leaves "01:30", which throws NumberFormatException. A null receiver
 * throws NullPointerException.
 */
internal fun String?.toMillis(): Long = this!!.substring(this.indexOf(":") + 1).toInt() * 1000L

/**
 * The video limit wins when both limits are set, and the result is 0 when neither is set.
 */
internal val AdsInfoFromWpTv.GwpParameters.maxBlockSegmentCount: Int
    get() = maxVideoBlockSegmentCount ?: maxAudioBlockSegmentCount ?: 0

/**
 * Collects the three lowercase title constants that carry the vcpm suffix.
 */
val adVCPMList: List<String> = listOf(
    IMA3_VCPM,
    PREROLL_VCPM,
    PREROLL_SKIP_AD_VCPM
)
