/*
 * Requests and abandons audio focus for playback and reacts to focus changes by pausing, stopping
 * or resuming the player. The focus request is created lazily, on first use, with this object as
 * its change listener. Besides tracking focus, hasAudioFocus records, after a transient loss,
 * whether playback was running, so that a later gain resumes only in that case.
 */
package pl.wp.android.openfm.framework.music_service

import android.annotation.SuppressLint
import android.media.AudioManager
import core.app.radio.domain.player.service.AudioFocusController
import core.app.radio.domain.player.service.AudioManagerCompatWrapper
import core.app.radio.domain.player.service.GetAudioFocusRequestCompat
import core.app.radio.domain.ui.miniplayer.data.MiniPlayerDataSource

@SuppressLint("CheckResult")
/**
 * This class is responsible for music focus
 */

class StreamAudioFocusController(
    private val audioManager: AudioManager,
    private val musicController: MiniPlayerDataSource,
    private val audioManagerCompatWrapper: AudioManagerCompatWrapper,
    getAudioFocusRequestCompat: GetAudioFocusRequestCompat
) : AudioManager.OnAudioFocusChangeListener, AudioFocusController {

    @Volatile
    private var hasAudioFocus: Boolean = false
    private val audioFocusRequest by lazy { getAudioFocusRequestCompat(this) }

    override fun abandonAudioFocus() {
        // The flag stays true only when the abandon request was not granted; a granted abandon
        // leaves it false.
        hasAudioFocus = audioManagerCompatWrapper.abandonAudioFocusRequest(
            audioManager,
            audioFocusRequest
        ) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }

    override fun requestAudioFocus(): Boolean {
        hasAudioFocus = audioManagerCompatWrapper.requestAudioFocus(
            audioManager,
            audioFocusRequest
        ) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED

        return hasAudioFocus
    }

    override fun onAudioFocusChange(focusChange: Int) {
        when (focusChange) {
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                // The subscription is disposed right away, so the flag is set only if isPlaying
                // emits synchronously. An error counts as not playing.
                musicController.isPlaying()
                    .onErrorReturn { false }
                    .subscribe { isPlaying ->
                        hasAudioFocus = isPlaying
                    }
                    .dispose()
                musicController.pause()
            }
            AudioManager.AUDIOFOCUS_LOSS -> {
                // A full loss clears the flag, so a later gain does not resume playback.
                hasAudioFocus = false
                musicController.stop()
            }

            AudioManager.AUDIOFOCUS_GAIN -> {
                // The flag is cleared before resuming, so a repeated gain does not resume twice. A
                // flag left true by a granted requestAudioFocus also leads to a resume here.
                if (hasAudioFocus) {
                    hasAudioFocus = false
                    musicController.resume()
                }
            }
        }
    }
}
