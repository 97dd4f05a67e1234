package pl.wp.android.openfm.data.response

import m.f.e.x.b

/**
 * All fields default to null, so SearchResponseTrack() with no arguments is valid.
 */
data class SearchResponseTrack(
    @b("id") val id: Int? = null,
    @b("begin") val begin: Long? = null,
    @b("end") val end: Long? = null,
    @b("coverUri") val coverUri: String? = null,
    @b("title") val title: String? = null,
    @b("artist") val artist: String? = null,
    @b("album") val album: String? = null,
    @b("year") val year: Int? = null,
)
