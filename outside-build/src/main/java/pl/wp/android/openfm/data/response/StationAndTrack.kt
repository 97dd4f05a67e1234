/*
 * Pairs a search-result station, read from the channel key, with a track; either may be null.
 */
package pl.wp.android.openfm.data.response

import com.google.gson.annotations.SerializedName

data class StationAndTrack(
    @SerializedName("channel") val station: SearchResponseStation? = null,
    @SerializedName("track") val track: SearchResponseTrack? = null,
)
