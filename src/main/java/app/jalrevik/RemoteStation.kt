package app.jalrevik

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A station as delivered by the remote station list. `id`, `name` and `slug`
 * are required; every other field falls back to its default when absent.
 */
@Serializable
@SerialName("pl.wp.android.openfm.media.player_bridge.model.RemoteStation")
data class RemoteStation(
    val id: Int,
    val name: String,
    val slug: String,
    val streamUrl: String? = null,
    val logoUrl: String? = null,
    val premium: Boolean = false,
    val sponsored: Boolean = false,
    val isNew: Boolean = false,
    val top: Boolean = false,
    val contentType: String? = null,
    val description: String? = null,
)
