/*
 * Holds two integer priorities, read from keys attractiveness_prio and recommended_prio, each 0
 * when its key is missing.
 */
package app.jalrevik

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("pl.wp.android.openfm.media.player_bridge.model.JalreVikParams")
data class LegacyChannelParams(
    @SerialName("attractiveness_prio") val attractivenessPrio: Int = 0,
    @SerialName("recommended_prio") val recommendedPrio: Int = 0
)
