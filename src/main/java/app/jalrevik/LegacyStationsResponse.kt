/*
 * Top-level payload with channel and group lists, each decoding as an empty list when its key is
 * absent.
 */
package app.jalrevik

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("pl.wp.android.openfm.media.player_bridge.model.LegacyStationsResponse")
data class LegacyStationsResponse(
    val channels: List<LegacyChannel> = emptyList(),
    val groups: List<LegacyChannelGroup> = emptyList()
)
