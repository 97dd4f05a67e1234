package pl.wp.android.openfm.data.response

import m.f.e.x.b

/**
 * No default: searchData must be passed explicitly, yet it may still be null.
 */
data class SearchResponse(
    @b("data")
    val searchData: SearchData?,
)
