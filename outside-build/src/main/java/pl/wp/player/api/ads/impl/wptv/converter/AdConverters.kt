/*
 * Maps a parsed ad entry from the ad server response into each player ad model. All five models
 * share the tracking URLs, ad pool, segment count, title, campaign ID and extensions; they differ
 * in the media and links they keep. Only the audio and IMA3 forms drop the click-through URL, and
 * only IMA3 drops additionalAdData.
 */
package pl.wp.player.api.ads.impl.wptv.converter

import player.base.core.util.getCappingUrl
import pl.wp.player.api.ads.impl.wptv.AdsInfoFromWpTv
import pl.wp.player.model.ads.Ima3Ad
import pl.wp.player.model.ads.MidrollAudio
import pl.wp.player.model.ads.MidrollVideo
import pl.wp.player.model.ads.Preroll
import pl.wp.player.model.ads.PrerollSkippable

fun AdsInfoFromWpTv.Ad.toPrerollAd(): Preroll =
    Preroll(
        videoUrls,
        trackingEventUrls,
        clickThroughUrl,
        adPool,
        segmentCount,
        additionalAdData,
        adTitle,
        campaignId,
        extensions
    )

/**
 * The skip offset is converted to milliseconds and passed first, ahead of the shared fields.
 */
fun AdsInfoFromWpTv.Ad.toPrerollSkippableAd(): PrerollSkippable =
    PrerollSkippable(
        skipOffset.toMillis(),
        videoUrls,
        trackingEventUrls,
        clickThroughUrl,
        adPool,
        segmentCount,
        additionalAdData,
        adTitle,
        campaignId,
        extensions
    )

fun AdsInfoFromWpTv.Ad.toMidrollAudioAd(): MidrollAudio =
    MidrollAudio(
        audioUrls,
        trackingEventUrls,
        adPool,
        segmentCount,
        additionalAdData,
        adTitle,
        campaignId,
        extensions
    )

fun AdsInfoFromWpTv.Ad.toMidrollVideoAd(): MidrollVideo =
    MidrollVideo(
        videoUrls,
        trackingEventUrls,
        clickThroughUrl,
        adPool,
        segmentCount,
        additionalAdData,
        adTitle,
        campaignId,
        extensions
    )

/**
 * Uses the creative tag, passed through getCappingUrl, instead of video or audio URLs.
 */
fun AdsInfoFromWpTv.Ad.toIma3Ad(): Ima3Ad =
    Ima3Ad(
        creative.tag.getCappingUrl(),
        trackingEventUrls,
        adPool,
        segmentCount,
        adTitle,
        campaignId,
        extensions
    )
