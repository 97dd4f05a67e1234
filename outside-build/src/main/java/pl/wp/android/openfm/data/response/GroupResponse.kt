package pl.wp.android.openfm.data.response

import m.f.e.x.b

/**
 * Only id lacks a default; every other field may be null, not just empty.
 */
data class GroupResponse(
    @b("id")
    val id: Long,
    @b("name")
    val name: String? = null,
    @b("channels")
    val streamIds: List<Long>? = null,
)
