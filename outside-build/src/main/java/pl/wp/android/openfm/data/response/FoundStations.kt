/*
 * Gson model with a nullable station read from the JSON key channel and a nullable tracks list.
 */
package pl.wp.android.openfm.data.response

import com.google.gson.annotations.SerializedName

data class FoundStations(
    @SerializedName("channel")
    val station: SearchResponseStation? = null,
    @SerializedName("tracks")
    val tracks: List<SearchResponseTrack>? = null,
)
