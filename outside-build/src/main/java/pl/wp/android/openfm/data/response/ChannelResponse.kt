/*
 * Gson model for one channel. Only the id is non-nullable, and the property logoId is read from
 * the JSON key logoUri.
 */
package pl.wp.android.openfm.data.response

import com.google.gson.annotations.SerializedName

data class ChannelResponse(
    @SerializedName("id")
    val channelId: Long,
    @SerializedName("slug")
    val slug: String? = null,
    @SerializedName("name")
    val name: String? = null,
    @SerializedName("logoUri")
    val logoId: String? = null,
)
