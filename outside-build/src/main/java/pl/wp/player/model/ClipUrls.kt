/*
 * Pairs a clip's high- and low-quality stream URLs, both required.
 */
package pl.wp.player.model

data class ClipUrls(
    val highQualityUrl: String,
    val lowQualityUrl: String,
)
