/*
 * Report whether a nonlinear or companion ad has static, HTML or iframe resources; any one
 * non-null field counts, even if it holds nothing.
 */
package pl.wp.player.api.ads.impl.wptv.converter

import pl.wp.player.api.ads.impl.wptv.AdditionalAdData

fun AdditionalAdData.NonLinearAd.hasResources() =
    (staticResources != null || htmlResources != null || iFrameResources != null)

fun AdditionalAdData.CompanionAd.hasResources() =
    (staticResources != null || htmlResources != null || iFrameResources != null)
