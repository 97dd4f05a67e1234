/*
 * Main clip holding only info and URLs; ClipResources labels it "preview".
 */
package pl.wp.player.model

data class LiveStream(
    override val clipInfo: ClipInfo,
    override val clipUrls: ClipUrls
) : MainClip
