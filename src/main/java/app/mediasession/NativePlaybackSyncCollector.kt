package app.mediasession

import app.jalrevik.PlayerState

/** Syncs the phone UI with native playback whenever the state is eligible for mirroring. */
internal class NativePlaybackSyncCollector(
    private val viewModel: PlaybackSyncViewModel
) {
    suspend fun runSuspend(state: PlayerState) {
        viewModel.logSyncStateFor(
            step = "observeNativePlaybackForPhoneUiSync",
            details = "eligible=${viewModel.isNativeMirrorActiveFor(state)} stateSlug=${state.currentStationSlug}"
        )
        // Every state is logged, but only states eligible for mirroring reach the phone UI sync.
        if (viewModel.isNativeMirrorActiveFor(state)) {
            viewModel.syncPhoneUiWithPlayback(state)
        }
    }
}
