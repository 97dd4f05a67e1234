package pl.wp.player.api.ads.impl.wptv.converter

import player.base.core.util.getCappingUrl
import pl.wp.player.api.ads.impl.wptv.AdsInfoFromWpTv
import pl.wp.player.model.ads.Ima3Ad
import pl.wp.player.model.ads.MidrollAudio
import pl.wp.player.model.ads.MidrollVideo
import pl.wp.player.model.ads.Preroll
import pl.wp.player.model.ads.PrerollSkippable

/**
 * All converters pass arguments by position, so their order must match each model's constructor.
 */
fun AdsInfoFromWpTv.Ad.toPrerollAd(): Preroll =
    Preroll(
        getVideoUrls(),
        getTrackingEventUrls(),
        getClickThroughUrl(),
        getAdPool(),
        getSegmentCount(),
        getAdditionalAdData(),
        getAdTitle(),
        campaignId,
        getExtensions()
    )

/**
 * This is the same as Preroll, but the skip offset comes first and is converted to milliseconds.
 */
fun AdsInfoFromWpTv.Ad.toPrerollSkippableAd(): PrerollSkippable =
    PrerollSkippable(
        skipOffset.toMillis(),
        getVideoUrls(),
        getTrackingEventUrls(),
        getClickThroughUrl(),
        getAdPool(),
        getSegmentCount(),
        getAdditionalAdData(),
        getAdTitle(),
        campaignId,
        getExtensions()
    )

/**
 * An audio midroll uses audio URLs and has no click-through URL.
 */
fun AdsInfoFromWpTv.Ad.toMidrollAudioAd(): MidrollAudio =
    MidrollAudio(
        getAudioUrls(),
        getTrackingEventUrls(),
        getAdPool(),
        getSegmentCount(),
        getAdditionalAdData(),
        getAdTitle(),
        campaignId,
        getExtensions()
    )

fun AdsInfoFromWpTv.Ad.toMidrollVideoAd(): MidrollVideo =
    MidrollVideo(
        getVideoUrls(),
        getTrackingEventUrls(),
        getClickThroughUrl(),
        getAdPool(),
        getSegmentCount(),
        getAdditionalAdData(),
        getAdTitle(),
        campaignId,
        getExtensions()
    )

/**
 * Uses a capping URL built from the creative's tag instead of media URLs, with no click-through
 * URL or additional ad data.
 */
fun AdsInfoFromWpTv.Ad.toIma3Ad(): Ima3Ad =
    Ima3Ad(
        getTag(getCreative()).getCappingUrl(),
        getTrackingEventUrls(),
        getAdPool(),
        getSegmentCount(),
        getAdTitle(),
        campaignId,
        getExtensions()
    )
