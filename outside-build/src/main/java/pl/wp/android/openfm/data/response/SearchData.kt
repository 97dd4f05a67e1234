/*
 * Search results split into stations (from the channels key), artists and songs; any of the three
 * may be null.
 */
package pl.wp.android.openfm.data.response

import com.google.gson.annotations.SerializedName

data class SearchData(
    @SerializedName("channels")
    val foundStations: List<FoundStations>? = null,

    @SerializedName("artists")
    val foundArtists: FoundArtists? = null,

    @SerializedName("songs")
    val foundSongs: FoundSongs? = null,
)
