package app.jalrevik

import kotlinx.serialization.Serializable

/** Answer of the stream token endpoint: the URL to play, or null. */
@Serializable
data class StreamTokenResponse(
    val token: String? = null,
)
