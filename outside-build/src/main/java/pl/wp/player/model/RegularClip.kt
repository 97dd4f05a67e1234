/*
 * Holds a clip's info and URLs as an immutable MainClip value.
 */
package pl.wp.player.model

data class RegularClip(
    override val clipInfo: ClipInfo,
    override val clipUrls: ClipUrls,
) : MainClip
