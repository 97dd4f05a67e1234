package app.jalrevik

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * id, name and slug are required; stations lists the ids of its stations.
 */
@Serializable
@SerialName("pl.wp.android.openfm.media.player_bridge.model.RemoteCategory")
data class RemoteCategory(
    val id: Int,
    val name: String,
    val slug: String,
    @SerialName("stations") val stations: List<Int> = emptyList(),
    val totalElements: Int = 0
)
