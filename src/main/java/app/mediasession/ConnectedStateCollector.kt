/*
 * Reacts to each Android Auto connection change passed to runSuspend by working on the shared
 * controller's state. On connect, it acts only while the phone UI is visible. In that case it
 * schedules a favorites retry, updates the favorites refresh loop, and syncs the phone UI if the
 * current player state is eligible for mirroring. On disconnect it cancels the pending timeout,
 * autoplay and favorites jobs, clears pending syncs, mirror bookkeeping and echo tracking, and
 * switches NATIVE playback back to WEB mode.
 */
package app.mediasession

import app.jalrevik.PlayerState

/** Resets transient sync state on disconnect and resumes mirroring on reconnect. */
internal class ConnectedStateCollector(
    private val viewModel: UberController
) {
    suspend fun runSuspend(connected: Boolean) {
        viewModel.logSyncState(
            step = "observeAndroidAutoConnectionState",
            details = "connected=$connected"
        )

        if (connected) {
            if (viewModel.phoneUiPlaybackSyncState.visible.value) {
                viewModel.scheduleFavoriteStationsRetry(
                    reason = "aa-connected-phone-visible"
                )
                viewModel.updateFavoritesRefreshLoop(
                    reason = "aa-connected-phone-visible"
                )

                // The state is read once, so the eligibility check and the sync both see the same
                // snapshot even if playerState changes in between.
                val stateSnapshot = viewModel.playerState.value
                if (viewModel.isNativeMirrorActive(stateSnapshot)) {
                    viewModel.logSyncState(
                        step = "observeAndroidAutoConnectionState.syncPhoneUi",
                        details = "reason=connected-while-phone-visible forceReload=${viewModel.webStationSlug == null}"
                    )
                    // forceLoadIfUnavailable is true only while webStationSlug is null.
                    viewModel.syncPhoneUiWithPlayback(
                        state = stateSnapshot,
                        forceLoadIfUnavailable = viewModel.webStationSlug == null
                    )
                }
            }
            return
        }

        // On disconnect, each job is cancelled before its reference is nulled, so dropping the
        // reference cannot leave that job running.
        viewModel.webSyncTimeoutJob?.cancel()
        viewModel.webSyncTimeoutJob = null
        viewModel.nativeAutoplayJob?.cancel()
        viewModel.nativeAutoplayJob = null
        viewModel.favoriteRetryJobs.cancelAll()
        viewModel.favoritesRefreshJob?.cancel()
        viewModel.favoritesRefreshJob = null
        viewModel.pendingWebSync = null
        viewModel.pendingNativeSync = null
        viewModel.pendingHandoff = null
        viewModel.lastMirroredSlug = null
        viewModel.lastMirroredState = null
        viewModel.expectedMirroredCommands.clear()
        viewModel.lastTransportCommand = null
        viewModel.lastEchoTimeMs = 0L
        viewModel.clearEchoState()

        // Only NATIVE mode is rewritten, and nativePlaybackConfirmed is reset together with it.
        if (viewModel.playerState.value.playbackMode == PlayerState.PlaybackMode.NATIVE) {
            viewModel.playerState.value = viewModel.playerState.value.copy(
                playbackMode = PlayerState.PlaybackMode.WEB,
                nativePlaybackConfirmed = false
            )
        }
        viewModel.logSyncState(
            step = "observeAndroidAutoConnectionState.resetComplete",
            details = "connected=false"
        )
    }
}
