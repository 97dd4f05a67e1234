/*
 * Serializable logo record with an optional url; a missing url key decodes as null.
 */
package app.jalrevik

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("pl.wp.android.openfm.media.player_bridge.model.JalreVikLogo")
data class LegacyChannelLogo(
    val url: String? = null
)
