/*
 * Carries one track as Gson reads it; begin and end map to startTimestamp and endTimestamp, and
 * every field but id may be null.
 */
package pl.wp.android.openfm.data.response

import com.google.gson.annotations.SerializedName

data class MqttTrack(
    @SerializedName("id") val id: Long,
    @SerializedName("artist") val artist: String?,
    @SerializedName("title") val title: String?,
    @SerializedName("coverUri") val coverUri: String?,
    @SerializedName("begin") val startTimestamp: Long?,
    @SerializedName("end") val endTimestamp: Long?,
)
