/*
 * Holds a clip's descriptive metadata; every field may be null except minimalAge.
 */
package pl.wp.player.model

import pl.wp.player.view.controlpanel.MinimalAge

data class ClipInfo(
    val title: String?,
    val description: String?,
    val screenshotUrl: String?,
    val minimalAge:MinimalAge,
    val mediaOwner: String?,
    val mediaPlayerSource: String?,
    val mid: Int?
)
