/*
 * Gson model for the top-level response, whose payload sits under the JSON key data.
 */
package pl.wp.android.openfm.data.response

import com.google.gson.annotations.SerializedName

data class CategoryResponse(
    @SerializedName("data")
    val data: DataResponse
)
