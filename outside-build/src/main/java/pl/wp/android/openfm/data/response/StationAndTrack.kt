package pl.wp.android.openfm.data.response

import m.f.e.x.b

/**
 * Either part may be null, so a pair can lack its station or its track.
 */
data class StationAndTrack(
    @b("channel") val station: SearchResponseStation? = null,
    @b("track") val track: SearchResponseTrack? = null,
)
