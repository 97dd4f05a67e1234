/*
 * Handles one raw WebView playback state string per instance. It records the state, checks it
 * against expected echoes and forwards pause acknowledgements. While native playback is active, it
 * either turns a fresh web play or pause into a native transport command or ignores the state.
 * Otherwise it updates the session's active flag, the player state and the media session, and
 * sends an analytics event. It then runs either the resume check or resumePlayback.
 */
package app.mediasession

import app.analytics.SingularAnalytics
import app.jalrevik.PlayerState

/** Processes WebView playback state changes, routing them to native transport while native mode is active. */
internal class WebPlaybackStateHandler(
    private val viewModel: UberController,
    private val rawState: String
) {
    suspend fun runSuspend() {
        val state = rawState.toPlaybackState()
        // consumeExpectedEcho is called once per change, and a true result keeps this state from
        // being routed back as a native command below.
        val mirrored = viewModel.consumeExpectedEcho(state)
        // These flags are read before forwardWebPauseAck runs, so they describe the handoff and
        // sync state as it was when this change arrived.
        val hadPendingHandoff = viewModel.pendingHandoff != null
        val waitingForPause = viewModel.pendingNativeSync?.waitForWebPauseBeforeAutoplay == true

        viewModel.lastWebPlaybackState = state
        viewModel.logSyncState(
            step = "onPlaybackStateChanged",
            details = "webPlaybackState=$state rawState=$rawState"
        )
        viewModel.forwardWebPauseAck(state)

        if (viewModel.isNativePlaybackActive()) {
            val remotePhoneUiOwnsTransport =
                viewModel.phoneUiPlaybackSyncState.visible.value && viewModel.usesRemoteControlsNow()
            // Routing happens only for a fresh change on the visible phone UI. It must not be an
            // echo or arrive during a handoff or pause wait, remote controls must not own
            // transport, and the state must differ from the native playbackState. Example: native
            // is PAUSED and web reports PLAYING, so "play" is sent.
            if (
                !remotePhoneUiOwnsTransport &&
                viewModel.phoneUiPlaybackSyncState.visible.value &&
                !mirrored &&
                !hadPendingHandoff &&
                !waitingForPause &&
                state != viewModel.playerState.value.playbackState &&
                (state == PlayerState.PlaybackState.PLAYING ||
                    state == PlayerState.PlaybackState.PAUSED ||
                    state == PlayerState.PlaybackState.NONE)
            ) {
                // NONE maps to "pause", because only PLAYING yields "play".
                val command = if (state == PlayerState.PlaybackState.PLAYING) "play" else "pause"
                viewModel.logSyncState(
                    step = "onPlaybackStateChanged.routeNativeFromWebState",
                    details = "webPlaybackState=$state command=$command"
                )
                viewModel.onWebTransportControlRequested(command)
                return
            }
            viewModel.logSyncState(
                step = "onPlaybackStateChanged.ignoredInNativeMode",
                details = "webPlaybackState=$state mirrored=$mirrored " +
                    "hadPendingHandoff=$hadPendingHandoff waitingForPause=$waitingForPause " +
                    "remotePhoneUiOwnsTransport=$remotePhoneUiOwnsTransport"
            )
            return
        }

        viewModel.playbackSessionStore.setActive(
            shouldBeActive = state == PlayerState.PlaybackState.PLAYING
        )

        // When Android Auto is disconnected but native mode was left at NONE, the media session is
        // released and the mode returns to WEB before the web state is applied.
        if (
            !viewModel.androidAutoConnectionState.connected.value &&
            viewModel.playerState.value.playbackMode == PlayerState.PlaybackMode.NATIVE &&
            viewModel.playerState.value.playbackState == PlayerState.PlaybackState.NONE
        ) {
            viewModel.releaseMediaSession.run()
            viewModel.playerState.value = viewModel.playerState.value.copy(
                playbackState = PlayerState.PlaybackState.NONE,
                playbackMode = PlayerState.PlaybackMode.WEB,
                nativePlaybackConfirmed = false
            )
        }

        // Metadata is read before updatePlaybackState, so analytics reports the values present
        // when this change arrived.
        val metadata = viewModel.playerState.value.metadata
        viewModel.updatePlaybackState(state)

        when (state) {
            PlayerState.PlaybackState.PLAYING -> {
                viewModel.ensureMediaSession()
                SingularAnalytics.trackPlaybackStarted(
                    station = metadata?.album,
                    artist = metadata?.artist,
                    track = metadata?.title
                )
            }

            PlayerState.PlaybackState.PAUSED -> {
                viewModel.ensureMediaSession()
                SingularAnalytics.trackPlaybackPaused(
                    station = metadata?.album,
                    artist = metadata?.artist
                )
            }

            PlayerState.PlaybackState.NONE -> {
                // A stopped state tears the media session down instead of ensuring it.
                viewModel.tearDownMediaSession()
                SingularAnalytics.trackPlaybackStopped()
            }
        }

        // Only a pause triggers the resume check; playing and stopped states go through
        // resumePlayback.
        if (state == PlayerState.PlaybackState.PAUSED) {
            viewModel.triggerResumePlaybackCheck()
        } else {
            viewModel.resumePlayback()
        }
    }
}
