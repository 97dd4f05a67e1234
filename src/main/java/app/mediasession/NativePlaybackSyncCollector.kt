package app.mediasession

import app.jalrevik.PlayerState

/** Syncs the phone UI with native playback whenever the state is eligible for mirroring. */
internal class NativePlaybackSyncCollector(
    private val viewModel: UberController
) {
    suspend fun runSuspend(state: PlayerState) {
        viewModel.logSyncState(
            step = "observeNativePlaybackForPhoneUiSync",
            details = "eligible=${viewModel.isNativeMirrorActive(state)} stateSlug=${state.currentStationSlug}"
        )
        // Every state is logged, but only states eligible for mirroring reach the phone UI sync.
        if (viewModel.isNativeMirrorActive(state)) {
            viewModel.syncPhoneUiWithPlayback(state)
        }
    }
}
