/*
 * Bundles the clip being played with its main video, metadata, config and ad bookkeeping, and
 * derives from the current clip's concrete type what the player reads: URLs to load, ad labels and
 * media descriptors. Most getters cast currentClip to Advertisement or MainClip and fall back to
 * null, zero, false or a default when the cast fails, so a non-ad clip reports no ad data.
 * currentClip is a val, so a different current clip needs a new instance, for example through
 * copy().
 */
package pl.wp.player.model

import app.player.core.config.ClipConfig
import app.player.core.metadata.model.ClipMetadata
import pl.wp.player.WPPlayerException
import pl.wp.player.api.ads.impl.wptv.AdExtension
import pl.wp.player.api.ads.impl.wptv.AdditionalAdData
import pl.wp.player.model.ads.Advertisement
import pl.wp.player.model.ads.Ima3Ad
import pl.wp.player.model.ads.MidrollAudio
import pl.wp.player.model.ads.MidrollVideo
import pl.wp.player.model.ads.Preroll
import pl.wp.player.model.ads.PrerollSkippable
import pl.wp.player.quality.VideoQuality

/**
 * Holds the clip playing now with its main video and ad data; the getters below describe whichever
 * clip is current, and the mutable flags take part in equality too.
 */
data class ClipResources(
    // element playlisty odtwarzany w danej chwili
    val currentClip: Clip?,
    val clipMetadata: ClipMetadata? = null,
    val clipConfig: ClipConfig? = null,
    val mainVideo: MainClip?,
    val adsInfo: AdsInfo?,
    val adBlockEndInMillis: Long = 0L,
    var viewability: Boolean = false,
    var isAdClicked: Boolean = false,
    var isDaiAdBlock: Boolean = false,
) {

    /**
     * Passes through everything except currentClip and the three flags, which fall back to null
     * and false.
     */
    constructor(
        mainVideo: MainClip?,
        adsInfo: AdsInfo?,
        clipMetadata: ClipMetadata? = null,
        clipConfig: ClipConfig? = null,
        adBlockEndInMillis: Long = 0L,
    ) : this(
        adBlockEndInMillis = adBlockEndInMillis,
        currentClip = null,
        clipMetadata = clipMetadata,
        clipConfig = clipConfig,
        mainVideo = mainVideo,
        adsInfo = adsInfo,
    )

    /**
     * Wraps the preroll list alone into AdsInfo, with its other arguments fixed at 0 and null, and
     * leaves clip config and ad block end unset.
     */
    constructor(
        mainVideo: MainClip?,
        preRolls: List<Advertisement>,
        clipMetadata: ClipMetadata? = null,
    ) : this(
        adBlockEndInMillis = 0L,
        currentClip = null,
        clipMetadata = clipMetadata,
        clipConfig = null,
        mainVideo = mainVideo,
        adsInfo = AdsInfo(0, 0, 0, preRolls, null),
    )

    /**
     * Null when there is no current clip; a MainClip yields one URL for the requested quality, an
     * Advertisement its own list, and any other clip type throws WPPlayerException.
     */
    fun getCurrentClipUrls(videoQuality: VideoQuality): List<String>? {
        val urls: List<String>? = currentClip?.run {
            when (this) {
                is MainClip -> {
                    listOf(getResourceUrl(videoQuality))
                }

                is Advertisement -> {
                    resourceUrls
                }

                else -> {
                    throw WPPlayerException("unknown clip type ${this.javaClass.name}")
                }
            }
        }

        return urls
    }

    val adCount: Int
        get() = adsInfo?.availableAds?.size ?: 0

    val adTitle: String?
        get() = (currentClip as? Advertisement)?.adTitle

    val campaignId: String?
        get() = (currentClip as? Advertisement)?.campaignId

    val currentClipAdditionalAdData: AdditionalAdData?
        get() = (currentClip as? Advertisement)?.additionalAdData

    val isCurrentClipAd: Boolean
        get() = currentClip?.clipLayoutInitData?.isAdPositive() ?: false

    val isCurrentClipIma3: Boolean
        get() = currentClip is Ima3Ad

    val isCurrentClipMidroll: Boolean
        get() = currentClip?.clipLayoutInitData?.isMidroll() ?: false

    /**
     * Unlike the getters, this value and the next two are computed once at construction, and as
     * body properties they take no part in equals or hashCode.
     */
    val remainingAdsCount: Int =
        adsInfo?.getRemainingAdsCount(currentClip as? Advertisement) ?: 0

    val remainingAdsSegmentCount: Int? = adsInfo?.remainingSegmentCount

    val adExtensions: List<AdExtension> =
        (currentClip as? Advertisement)?.extensions ?: emptyList()

    // rodzaj odtwarzanego materiału: preview, content, preroll lub midroll
    val mediaAdForm: String?
        get() = when {
            // Checked in this order, so the first matching type wins; a MainClip or ad of any
            // other type gives null.
            currentClip is LiveStream -> "preview"
            currentClip is RegularClip -> "content"
            currentClip is Preroll || currentClip is PrerollSkippable -> "preroll"
            currentClip is MidrollAudio || currentClip is MidrollVideo -> "midroll"
            else -> null
        }

    // 0 - preroll, 1 - preroll passback, w pozostałych przypadkach null
    val mediaAdRequest: Int?
        get() = (currentClip as? Advertisement)?.adPool?.lowercase().let {
            // let runs even on null, so a non-ad clip or missing pool falls to else; matching
            // ignores case, e.g. "Preroll Passback" lowercases to "preroll passback" and yields 1.
            when (it) {
                "preroll" -> 0
                "preroll passback" -> 1
                else -> null
            }
        }

    val mediaAdBlockSegmentCount: Int?
        get() = (currentClip as? Advertisement)?.segmentCount

    val mediaId: Int?
        get() = (currentClip as? MainClip)
            ?.clipInfo?.mid

    val mediaOwner: String?
        get() = (currentClip as? MainClip)?.mediaOwner

    val mediaPlayerSource: String?
        get() = (currentClip as? MainClip)?.mediaPlayerSource

    val mediaStreamType: String
        get() {
            // MidrollAudio reports AUDIO; a MainClip uses the clip config's type, else VIDEO;
            // anything else, including no current clip, reports VIDEO.
            val streamType = when (currentClip) {
                is MidrollAudio -> MediaStreamType.AUDIO
                is MainClip -> clipConfig?.mediaStreamType ?: MediaStreamType.VIDEO
                else -> MediaStreamType.VIDEO
            }
            return streamType.value
        }
}
