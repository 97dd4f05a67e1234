/*
 * Routes each playback command either to the web page as a JavaScript call or to native playback
 * state, depending on whether remote controls are disabled. Each command is logged through
 * logSyncState and StatsLog with its route, station slug, playback mode and phone UI visibility.
 * The web route sends an EvaluateJavascript command on the controller's channel and logs the
 * script result once it arrives. The native route updates the session store and the phone UI sync
 * state directly.
 */
package app.mediasession

import analytics.StatsLog
import app.jalrevik.PlaybackCommand
import app.webview.NavigationCommand
import kotlinx.coroutines.flow.FlowCollector

internal class UserIntentRouter(
    private val viewModel: UberController,
) : FlowCollector<PlaybackCommand> {
    override suspend fun emit(value: PlaybackCommand) = handleIntent(value)

    suspend fun handleIntent(intent: PlaybackCommand) {
        val forwardToWeb = viewModel.isRemoteControlsDisabled()
        viewModel.logSyncState("userIntent.received", "intent=$intent forwardToWeb=$forwardToWeb")
        // True sends the command to the web page, and false handles it natively.
        if (viewModel.isRemoteControlsDisabled()) {
            viewModel.logSyncState("userIntent.routeWeb", "intent=$intent")
            StatsLog.log(
                "userIntent intent=$intent route=web slug=${viewModel.playerState.value.currentStationSlug} " +
                    "mode=${viewModel.playerState.value.playbackMode} phoneUiVisible=${viewModel.phoneUiPlaybackSyncState.visible.value}",
            )
            // send may suspend until the channel accepts the command, so this call can wait while
            // the channel is full.
            viewModel.webCommandChannel.send(
                NavigationCommand.EvaluateJavascript(
                    script = when (intent) {
                        PlaybackCommand.PLAY -> SuperAppScripts.play()
                        PlaybackCommand.PAUSE -> SuperAppScripts.pause()
                        PlaybackCommand.NEXT -> SuperAppScripts.nextTrack()
                        PlaybackCommand.PREVIOUS -> SuperAppScripts.previousTrack()
                    },
                    source = "media-session:$intent",
                    onResult = { result: String -> logIntentResult(intent, result) },
                ),
            )
        } else {
            viewModel.logSyncState("userIntent.routeNative", "intent=$intent")
            StatsLog.log(
                "userIntent intent=$intent route=native slug=${viewModel.playerState.value.currentStationSlug} " +
                    "mode=${viewModel.playerState.value.playbackMode} phoneUiVisible=${viewModel.phoneUiPlaybackSyncState.visible.value}",
            )
            when (intent) {
                PlaybackCommand.PLAY -> {
                    viewModel.playbackSessionStore.setPlaying(true)
                    viewModel.phoneUiPlaybackSyncState.play()
                }

                PlaybackCommand.PAUSE -> {
                    viewModel.playbackSessionStore.setPlaying(false)
                    // Pause also clears any pending native sync and cancels the autoplay job, so
                    // neither of them can act after the pause.
                    viewModel.pendingNativeSync = null
                    viewModel.nativeAutoplayJob?.cancel()
                    viewModel.nativeAutoplayJob = null
                    viewModel.phoneUiPlaybackSyncState.pause()
                }

                // Skips change only the phone UI sync state and leave the session store's playing
                // flag unchanged.
                PlaybackCommand.NEXT -> viewModel.phoneUiPlaybackSyncState.skipToNext()
                PlaybackCommand.PREVIOUS -> viewModel.phoneUiPlaybackSyncState.skipToPrevious()
            }
        }
    }

    private fun logIntentResult(intent: PlaybackCommand, result: String) {
        StatsLog.log("userIntent intent=$intent route=web result=$result")
    }
}
