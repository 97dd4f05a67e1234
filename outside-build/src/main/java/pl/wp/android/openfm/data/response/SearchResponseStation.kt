package pl.wp.android.openfm.data.response

import m.f.e.x.b

/**
 * Ids here are Int, unlike the Long ids in GroupResponse and MqttTrack.
 */
data class SearchResponseStation(
    @b("id") val id: Int? = null,
    @b("name") val name: String? = null,
    @b("logoUri") val logoUri: String? = null,
)
