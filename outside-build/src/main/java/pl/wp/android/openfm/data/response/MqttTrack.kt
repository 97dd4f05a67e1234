package pl.wp.android.openfm.data.response

import m.f.e.x.b

/**
 * No field has a default, so callers must pass each one, even null.
 */
data class MqttTrack(
    @b("id") val id: Long,
    @b("artist") val artist: String?,
    @b("title") val title: String?,
    @b("coverUri") val coverUri: String?,
    @b("begin") val startTimestamp: Long?,
    @b("end") val endTimestamp: Long?,
)
