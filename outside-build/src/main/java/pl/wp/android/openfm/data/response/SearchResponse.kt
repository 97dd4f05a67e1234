/*
 * Wraps search results under the JSON key data; searchData may be null.
 */
package pl.wp.android.openfm.data.response

import com.google.gson.annotations.SerializedName

data class SearchResponse(
    @SerializedName("data")
    val searchData: SearchData?,
)
