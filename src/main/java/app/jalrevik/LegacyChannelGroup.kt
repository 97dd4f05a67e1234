/*
 * Serializable group record pairing an id with a name; both keys must be present to decode.
 */
package app.jalrevik

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("pl.wp.android.openfm.media.player_bridge.model.JalreVikGroup")
data class LegacyChannelGroup(
    val id: String,
    val name: String
)
