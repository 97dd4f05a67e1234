/*
 * Serializable channel record, decoded and encoded with kotlinx.serialization.
 */
package app.jalrevik

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys group_id and group_ids map to the camelCase properties; a missing group_ids, logo or params
 * key decodes as an empty list or null.
 */
@Serializable
@SerialName("pl.wp.android.openfm.media.player_bridge.model.JalreVik")
data class LegacyChannel(
    val id: String,
    val name: String,
    val slug: String,
    @SerialName("group_id") val groupId: String,
    @SerialName("group_ids") val groupIds: List<Int> = emptyList(),
    val logo: LegacyChannelLogo? = null,
    val params: LegacyChannelParams? = null
)
