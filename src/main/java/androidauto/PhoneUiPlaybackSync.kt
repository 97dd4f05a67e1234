package androidauto

import android.os.SystemClock
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Coordination between the phone's web UI and the car's media service: whether the phone UI is on
 * screen, transport requests from the phone for the car, and favourites refresh requests from the
 * car for the phone.
 */
class PhoneUiPlaybackSync {
    private val uiVisible = MutableStateFlow(false)
    val visible: StateFlow<Boolean> = uiVisible

    fun setVisible(visible: Boolean) {
        uiVisible.value = visible
    }

    private var preparingGeneration: Long? = null

    /** A native prepare of [slug] started; [clearPreparing] with the same generation ends it. */
    fun markPreparing(slug: String, generation: Long) {
        preparingGeneration = generation
    }

    fun clearPreparing(generation: Long) {
        if (preparingGeneration == generation) preparingGeneration = null
    }

    private val skips = MutableSharedFlow<Int>(extraBufferCapacity = 8)
    private val transport = MutableSharedFlow<Pair<Boolean, String?>>(extraBufferCapacity = 8)

    /** +1 for the next station, -1 for the previous one. */
    fun skipRequests(): Flow<Int> = skips

    fun skipToNext() {
        skips.tryEmit(1)
    }

    fun skipToPrevious() {
        skips.tryEmit(-1)
    }

    /** Play (true, with the station slug to play when one is named) or pause (false) requests. */
    fun transportRequests(): Flow<Pair<Boolean, String?>> = transport

    fun play(slug: String? = null) {
        transport.tryEmit(true to slug)
    }

    fun pause() {
        transport.tryEmit(false to null)
    }

    private var lastRequestId = 0L
    private val pending = MutableStateFlow<FavoritesRefreshRequest?>(null)
    private val completed = MutableStateFlow(0L)

    fun requestFavoritesRefresh(reason: String): FavoritesRefreshRequest =
        FavoritesRefreshRequest(++lastRequestId, reason, SystemClock.elapsedRealtime()).also { pending.value = it }

    fun pendingFavoritesRefresh(): StateFlow<FavoritesRefreshRequest?> = pending

    /** The phone UI has reported its favourites for every request up to [requestId]. */
    fun completeFavoritesRefresh(requestId: Long) {
        if (requestId > completed.value) completed.value = requestId
    }

    fun lastCompletedRequestId(): StateFlow<Long> = completed
}
