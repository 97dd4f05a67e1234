package pl.wp.android.openfm.data.response

import m.f.e.x.b

/**
 * Both fields default to null; a null station list is not the same as an empty one.
 */
data class PlayingOnHeaderWithStations(
    @b("header")
    val header: String? = null,
    @b("channels")
    val stations: List<StationWithTracks>? = null,
)
