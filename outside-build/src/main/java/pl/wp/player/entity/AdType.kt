package pl.wp.player.entity

/**
 * Indicator of ad type
 */
enum class AdType {
    AUDIO,
    VIDEO
}
