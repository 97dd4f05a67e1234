package pl.wp.android.openfm.data.response

import m.f.e.x.b

/**
 * Both fields default to null, so callers must handle a missing station or track list.
 */
data class StationWithTracks(
    @field:b("channel")
    val station: SearchResponseStation? = null,

    @field:b("tracks")
    val tracks: List<SearchResponseTrack>? = null
)
