/*
 * Same shape and JSON keys as FoundArtists: nullable tracks and playing lists.
 */
package pl.wp.android.openfm.data.response

import com.google.gson.annotations.SerializedName

data class FoundSongs(
    @SerializedName("tracks")
    val tracks: List<StationAndTrack>? = null,
    @SerializedName("playing")
    val playing: List<PlayingOnHeaderWithStations>? = null,
)
