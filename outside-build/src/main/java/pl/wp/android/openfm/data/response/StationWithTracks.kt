/*
 * Gson-mapped pair of a "channel" station and its "tracks" list; both stay null when absent from
 * the JSON.
 */
package pl.wp.android.openfm.data.response

import com.google.gson.annotations.SerializedName

data class StationWithTracks(
    @field:SerializedName("channel")
    val station: SearchResponseStation? = null,

    @field:SerializedName("tracks")
    val tracks: List<SearchResponseTrack>? = null
)
