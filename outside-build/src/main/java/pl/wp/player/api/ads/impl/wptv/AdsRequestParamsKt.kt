/*
 * Returns a copy in which duration, video block duration and audio block duration all take one
 * value.
 */
@file:JvmName("AdsRequestParamsKt")

package pl.wp.player.api.ads.impl.wptv

fun AdsRequestParams.overrideDurationParams(duration: Int): AdsRequestParams {
    return copy(
        duration = duration,
        videoBlockDuration = duration,
        audioBlockDuration = duration
    )
}
