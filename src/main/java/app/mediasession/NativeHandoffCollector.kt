/*
 * Decides, for each player state, whether web playback must be asked to pause because native
 * playback has taken over a station while Android Auto is connected. A state outside that case
 * clears any pending handoff. Otherwise a pause is considered only when the web side was last
 * playing, or when a handoff or native sync is already pending for the same slug. The native
 * playback state then picks the action.
 */
package app.mediasession

import app.jalrevik.PlayerState

/** Requests web pause when native playback takes over while Android Auto is connected. */
internal class NativeHandoffCollector(
    private val viewModel: UberController
) {
    suspend fun runSuspend(state: PlayerState) {
        val stationSlug = state.currentStationSlug

        if (
            !viewModel.androidAutoConnectionState.connected.value ||
            state.playbackMode != PlayerState.PlaybackMode.NATIVE ||
            stationSlug == null
        ) {
            viewModel.logSyncState(
                step = "observeNativePlaybackForWebHandoff.reset",
                details = "reason=native-mode-inactive stateSlug=$stationSlug"
            )
            viewModel.pendingHandoff = null
            return
        }

        // Any one of the three conditions is enough. For example, if web was last PLAYING, a
        // handoff applies even with nothing pending.
        val needsWebHandoff =
            viewModel.lastWebPlaybackState == PlayerState.PlaybackState.PLAYING ||
                viewModel.pendingHandoff?.slug == stationSlug ||
                viewModel.pendingNativeSync?.slug == stationSlug

        if (!needsWebHandoff) {
            viewModel.logSyncState(
                step = "observeNativePlaybackForWebHandoff.skip",
                details = "reason=no-web-pause-needed stateSlug=$stationSlug"
            )
            return
        }

        // PLAYING always requests the pause. The reason only records whether native playback has
        // been confirmed yet.
        when (state.playbackState) {
            PlayerState.PlaybackState.PLAYING -> {
                viewModel.pendingHandoffPauseRequest(
                    slug = stationSlug,
                    reason = if (state.nativePlaybackConfirmed) {
                        "native-playback-confirmed"
                    } else {
                        "native-playback-starting"
                    }
                )
            }

            PlayerState.PlaybackState.PAUSED -> {
                // A pause is re-requested only for a handoff already pending on this slug, so a
                // native pause alone never starts a new handoff.
                if (viewModel.pendingHandoff?.slug == stationSlug) {
                    viewModel.pendingHandoffPauseRequest(
                        slug = stationSlug,
                        reason = "native-paused-before-web-ack"
                    )
                }
            }

            PlayerState.PlaybackState.NONE -> {
                // Once native playback has stopped, a pending handoff for this slug is dropped
                // without asking the web side to pause.
                if (viewModel.pendingHandoff?.slug == stationSlug) {
                    viewModel.pendingHandoff = null
                }
            }
        }
    }
}
