/*
 * Filters Android Auto favorites refresh requests by their increasing id, so each request is
 * scheduled at most once. Requests at or below the last seen id are dropped. Requests the phone UI
 * has already completed are marked as seen but not scheduled. Any other request is logged and
 * scheduled for retry with its id.
 */
package app.mediasession

import android.util.Log
import androidauto.FavoritesRefreshRequest

/** Schedules a favorites refresh for each new Android Auto refresh request not yet handled. */
internal class FavoriteRefreshCollector(
    private val viewModel: UberController
) {
    suspend fun runSuspend(request: FavoritesRefreshRequest) {
        if (request.requestId <= viewModel.lastSeenRefreshRequestId) {
            return
        }

        // Example: with last seen 3 and last completed 5, request 4 passes the first check, is
        // marked as seen here and is skipped.
        if (request.requestId <= viewModel.phoneUiPlaybackSyncState.lastCompletedRequestId().value) {
            viewModel.lastSeenRefreshRequestId = request.requestId
            return
        }

        viewModel.lastSeenRefreshRequestId = request.requestId
        Log.i(
            "OpenFMFavoritesSync",
            "observeFavoriteStationsRefreshRequests " +
                "requestId=${request.requestId} reason=${request.reason} " +
                "aaConnected=${viewModel.androidAutoConnectionState.connected.value} " +
                "phoneUiVisible=${viewModel.phoneUiPlaybackSyncState.visible.value}"
        )
        viewModel.scheduleFavoriteStationsRetry(
            reason = "aa-request:${request.reason}",
            requestId = request.requestId
        )
    }
}
