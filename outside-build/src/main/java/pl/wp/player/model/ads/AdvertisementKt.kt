/*
 * Turns a clip URI into a zero-segment midroll audio jingle and adds it to an ad list in place.
 */
@file:JvmName("AdvertisementKt")

package pl.wp.player.model.ads

import pl.wp.player.model.builder.AdBuilder

fun MutableList<Advertisement>.addPreAdJingle(clipUri: String): MutableList<Advertisement> = apply {
    // Index 0 places it before all ads.
    add(0, clipUri.asJingleClip())
}

fun MutableList<Advertisement>.addPostAdJingle(clipUri: String): MutableList<Advertisement> = apply {
    add(clipUri.asJingleClip())
}

private fun String.asJingleClip(): Advertisement = AdBuilder.midrollAudio()
    .setClipUrl(this)
    .withSegmentCount(0)
    .build()
