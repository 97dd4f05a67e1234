/*
 * Builds an AdsInfo with zero segments, no ads and no capping URL.
 */
@file:JvmName("AdsInfoKt")

package pl.wp.player.model

fun emptyAdsInfo() = AdsInfo(0, 0, 0, emptyList())
