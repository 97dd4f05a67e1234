/*
 * Routes media session transport commands (play, pause, skip, stop, play by id) to a playback
 * delegate acting on one audio player, while keeping audio focus, the becoming-noisy receiver and
 * the music service in step. Every command returns at once while isBlocked is true. The two play
 * paths activate the receiver first, and then start playback and update the service only when
 * focus is granted. Pause and stop deactivate the receiver and refresh the service without forcing
 * the notification to clear.
 */
package pl.wp.android.openfm.framework.music_service.controller

import android.os.Bundle
import android.support.v4.media.session.MediaSessionCompat
import io.reactivex.disposables.CompositeDisposable
import radio.lib.app.framework.media.player.AudioPlayer
import radio.lib.app.framework.media.service.AudioFocusController
import radio.lib.app.framework.media.service.BecomingNoisyReceiver
import radio.lib.app.framework.media.service.MusicService
import radio.lib.app.framework.media.service.MusicServiceUpdater
import radio.lib.app.framework.media.service.session.SafeMusicServiceHolder
import radio.lib.app.framework.media.service.session.playback.PlaybackDelegate
import java.util.concurrent.atomic.AtomicBoolean

internal class AudioPlayerMediaSessionCallbackProxy(
    val audioPlayer: AudioPlayer,
    val playbackDelegate: PlaybackDelegate,
    val audioFocusController: AudioFocusController,
    val musicServiceUpdater: MusicServiceUpdater,
    val becomingNoisyReceiver: BecomingNoisyReceiver,
    val safeMusicServiceHolder: SafeMusicServiceHolder
) : MediaSessionCompat.Callback() {
    /**
     * Every callback checks this first. Nothing in this class sets it, so it is switched from
     * outside.
     */
    val isBlocked = AtomicBoolean()
    val disposables = CompositeDisposable()

    override fun onPlay() {
        if (isBlocked.get()) return
        // The receiver is activated before the focus request. If focus is refused it stays active,
        // but nothing plays and the service is not updated.
        becomingNoisyReceiver.activate()
        if (audioFocusController.requestFocus()) {
            playbackDelegate.play(audioPlayer)
            withMusicService { musicServiceUpdater.updatePlaying(it) }
        }
    }

    override fun onPause() {
        if (isBlocked.get()) return
        playbackDelegate.pause(audioPlayer)
        becomingNoisyReceiver.deactivate()
        withMusicService {
            musicServiceUpdater.updateIsPlaying(it, forceClearNotification = false)
        }
    }

    override fun onSkipToNext() {
        if (isBlocked.get()) return
        playbackDelegate.skipToNext(audioPlayer)
    }

    override fun onSkipToPrevious() {
        if (isBlocked.get()) return
        playbackDelegate.skipToPrevious(audioPlayer)
    }

    override fun onStop() {
        if (isBlocked.get()) return
        playbackDelegate.stop(audioPlayer)
        becomingNoisyReceiver.deactivate()
        // Only stop gives up audio focus; pause keeps it, so a later play asks for focus again.
        audioFocusController.abandonAudioFocus()
        withMusicService {
            musicServiceUpdater.updateIsPlaying(it, forceClearNotification = false)
        }
    }

    override fun onPlayFromMediaId(mediaId: String?, extras: Bundle?) {
        if (isBlocked.get()) return
        becomingNoisyReceiver.activate()
        if (audioFocusController.requestFocus()) {
            // A null id becomes 0 and "42" becomes 42, while a non-numeric id makes toInt throw
            // before playback starts.
            playbackDelegate.playFromMediaId(audioPlayer, mediaId?.toInt() ?: 0, extras)
            withMusicService { musicServiceUpdater.updatePlaying(it) }
        }
    }

    /**
     * Hands the action to safeMusicServiceHolder.withMusicService, which supplies the service
     * instance. Because it is inline, no lambda object is created per call.
     */
    private inline fun withMusicService(action: (MusicService) -> Unit) {
        safeMusicServiceHolder.withMusicService {
            action.invoke(it)
        }
    }
}
