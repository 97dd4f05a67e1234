/*
 * Pairs optional header text with a list of StationWithTracks read from the channels key.
 */
package pl.wp.android.openfm.data.response

import com.google.gson.annotations.SerializedName

data class PlayingOnHeaderWithStations(
    @SerializedName("header")
    val header: String? = null,
    @SerializedName("channels")
    val stations: List<StationWithTracks>? = null,
)
