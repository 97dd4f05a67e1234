/*
 * Maps each of the two qualities to its URL in ClipUrls, and switchQuality toggles between them,
 * so calling it twice returns the starting quality.
 */
package pl.wp.player.quality

import pl.wp.player.model.ClipUrls

enum class VideoQuality {
    HD {
        override fun getCorrectQualityUrl(clipUrls: ClipUrls): String = clipUrls.highQualityUrl

        override fun switchQuality(): VideoQuality = LQ
    },
    LQ {
        override fun getCorrectQualityUrl(clipUrls: ClipUrls): String = clipUrls.lowQualityUrl

        override fun switchQuality(): VideoQuality = HD
    };

    abstract fun getCorrectQualityUrl(clipUrls: ClipUrls): String

    abstract fun switchQuality(): VideoQuality
}
