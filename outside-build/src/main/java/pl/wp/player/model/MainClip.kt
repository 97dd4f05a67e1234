/*
 * Describes a main (non-ad) clip in terms of two values an implementation supplies, clipInfo and
 * clipUrls. Its text, age and source properties read from clipInfo by default, and the playback
 * URL comes from clipUrls.
 */
package pl.wp.player.model

import lib.player.core.layout.clip.ClipLayoutInitData

import pl.wp.player.entity.ClipType
import pl.wp.player.quality.VideoQuality
import pl.wp.player.view.controlpanel.MinimalAge

interface MainClip : Clip {

    val clipInfo: ClipInfo

    val clipUrls: ClipUrls

    /**
     * VideoQuality decides which of the two URLs is used.
     */
    fun getResourceUrl(videoQuality: VideoQuality): String =
        videoQuality.getCorrectQualityUrl(clipUrls)

    /**
     * These defaults read clipInfo on every access rather than caching, so they reflect whatever
     * clipInfo returns at that moment unless an implementation overrides them.
     */
    val description: String
        get() = clipInfo.description

    /**
     * Every main clip uses MAIN layout data, whatever its subtype.
     */
    override val clipLayoutInitData: ClipLayoutInitData
        get() = ClipLayoutInitData(ClipType.MAIN)

    val mediaOwner: String
        get() = clipInfo.mediaOwner

    val mediaPlayerSource: String
        get() = clipInfo.mediaPlayerSource

    val minimalAge: MinimalAge
        get() = clipInfo.minimalAge

    val screenshotUrl: String
        get() = clipInfo.screenshotUrl

    val title: String
        get() = clipInfo.title
}
