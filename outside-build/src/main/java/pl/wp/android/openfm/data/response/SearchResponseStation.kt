/*
 * A station as it appears in search results: id, name and logo URI, each optional.
 */
package pl.wp.android.openfm.data.response

import com.google.gson.annotations.SerializedName

data class SearchResponseStation(
    @SerializedName("id") val id: Int? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("logoUri") val logoUri: String? = null,
)
