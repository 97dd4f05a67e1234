/*
 * Lists the clip kinds: MAIN, IMA3, and the preroll and midroll variants.
 */
package pl.wp.player.entity

enum class ClipType {
    MAIN,
    IMA3,
    PREROLL,
    PREROLL_SKIPPABLE,
    MIDROLL_AUDIO,
    MIDROLL_VIDEO
}
