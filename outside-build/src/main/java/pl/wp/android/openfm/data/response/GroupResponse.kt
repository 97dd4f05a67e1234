/*
 * Gson maps a group's id, optional name and its channels key into streamIds, a list of ids.
 */
package pl.wp.android.openfm.data.response

import com.google.gson.annotations.SerializedName

data class GroupResponse(
    @SerializedName("id")
    val id: Long,
    @SerializedName("name")
    val name: String? = null,
    @SerializedName("channels")
    val streamIds: List<Long>? = null,
)
