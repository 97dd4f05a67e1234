/*
 * Describes one track in search results, with its begin and end values and album details; every
 * field is nullable with a null default.
 */
package pl.wp.android.openfm.data.response

import com.google.gson.annotations.SerializedName

data class SearchResponseTrack(
    @SerializedName("id") val id: Int? = null,
    @SerializedName("begin") val begin: Long? = null,
    @SerializedName("end") val end: Long? = null,
    @SerializedName("coverUri") val coverUri: String? = null,
    @SerializedName("title") val title: String? = null,
    @SerializedName("artist") val artist: String? = null,
    @SerializedName("album") val album: String? = null,
    @SerializedName("year") val year: Int? = null,
)
