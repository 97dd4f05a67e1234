package pl.wp.android.openfm.data.response

import m.f.e.x.b

/**
 * Stations come as a list, while artists and songs each come as one wrapper object.
 */
data class SearchData(
    @b("channels")
    val foundStations: List<FoundStations>? = null,

    @b("artists")
    val foundArtists: FoundArtists? = null,

    @b("songs")
    val foundSongs: FoundSongs? = null,
)
