package app.jalrevik

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A single station entry; every field is optional and falls back to its
 * default when absent.
 */
@Serializable
@SerialName("pl.wp.android.openfm.media.player_bridge.model.StandaloneStation")
data class StandaloneStation(
    val id: Int = 0,
    val slug: String = "",
    val streamUrl: String = "",
    val urlType: String? = null,
    val adv: Boolean = false,
)
