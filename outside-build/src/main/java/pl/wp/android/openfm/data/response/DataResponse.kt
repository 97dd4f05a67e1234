/*
 * Payload with a group list and a channel list, each empty by default when built in Kotlin.
 */
package pl.wp.android.openfm.data.response

import com.google.gson.annotations.SerializedName

data class DataResponse(
    @SerializedName("groups")
    val groups: List<GroupResponse> = emptyList(),
    @SerializedName("channels")
    val channels: List<ChannelResponse> = emptyList(),
)
