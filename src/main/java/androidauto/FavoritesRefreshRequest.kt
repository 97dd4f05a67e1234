package androidauto

/** A request from the car for the phone's web UI to report its favourite stations. */
data class FavoritesRefreshRequest(
    val requestId: Long,
    val reason: String,
    val requestedAtMs: Long,
)
