/*
 * Gson model with a tracks list and a playing list, both nullable and null by default.
 */
package pl.wp.android.openfm.data.response

import com.google.gson.annotations.SerializedName

data class FoundArtists(
    @SerializedName("tracks")
    val tracks: List<StationAndTrack>? = null,
    @SerializedName("playing")
    val playing: List<PlayingOnHeaderWithStations>? = null,
)
