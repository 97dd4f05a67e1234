/*
 * Turns each player event into a media session playback state and publishes it on the session. The
 * state code comes from the event alone, while position, buffered position, speed and allowed
 * actions are read from the media player controller at the moment the event arrives.
 */
package pl.wp.android.openfm.framework.music_service.controller

import android.os.SystemClock
import android.support.v4.media.session.PlaybackStateCompat
import radio.lib.app.framework.media.service.session.SessionController
import radio.lib.player.PlayerEvent
import kotlin.reflect.jvm.internal.impl.types.typeUtil.TypeUtilsKt

internal class SessionPlaybackStateObserver(
    private val sessionController: SessionController
) : (PlayerEvent) -> Unit {
    override fun invoke(playerEvent: PlayerEvent) {
        with(sessionController) {
            val playerPlaybackState = mediaPlayerController
                .getState().getPlaybackState()
            // maps the ordinal of the player event type to a media session state
            val state = if (TypeUtilsKt.K0(playerEvent)) {
                PlaybackStateCompat.STATE_STOPPED
            } else {
                when (playerEvent.type.ordinal) {
                    0, 1, 2 -> PlaybackStateCompat.STATE_SKIPPING_TO_QUEUE_ITEM
                    3, 8 -> PlaybackStateCompat.STATE_PLAYING
                    5 -> PlaybackStateCompat.STATE_PAUSED
                    9 -> PlaybackStateCompat.STATE_BUFFERING
                    12, 13, 14 -> PlaybackStateCompat.STATE_SKIPPING_TO_QUEUE_ITEM
                    15 -> PlaybackStateCompat.STATE_ERROR
                    else -> PlaybackStateCompat.STATE_STOPPED
                }
            }
            // The elapsedRealtime stamp lets session controllers extrapolate the current position
            // from position and speed.
            val stateActions = PlaybackStateCompat.Builder()
                .setActions(playbackStateActionsMapper.mapFrom(mediaPlayerController))
                .setBufferedPosition(playerPlaybackState.bufferedPosition)
                .setState(state,
                        playerPlaybackState.position,
                        playerPlaybackState.speed,
                        SystemClock.elapsedRealtime())
                .build()
            mediaSession.setPlaybackState(stateActions)
        }
    }

}
