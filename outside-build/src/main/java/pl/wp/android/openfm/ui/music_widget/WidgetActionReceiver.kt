/*
 * Intercepts media-button broadcasts from the widget so playback can resume directly. On each
 * broadcast it reads the key event and points the connection manager's callback at resumePlayback.
 * It then plays the saved station at once when the play key arrives while playback is active, or
 * otherwise hands the intent to the standard MediaButtonReceiver handling.
 */
package pl.wp.android.openfm.ui.music_widget

import android.content.Context
import android.content.Intent
import android.support.v4.media.session.PlaybackStateCompat
import android.view.KeyEvent
import androidx.media.session.MediaButtonReceiver
import app.core.common.module.data.preferences.PreferenceStore
import app.core.common.module.player.source.mini.MiniPlayerDataSource
import app.core.common.module.service.media.connection.ConnectionCallback
import app.core.common.module.service.media.connection.ConnectionManager
import org.koin.core.KoinComponent
import org.koin.core.inject

class WidgetActionReceiver : MediaButtonReceiver(), KoinComponent {

    private val playerController: MiniPlayerDataSource by inject()
    private val connectionManager: ConnectionManager by inject()
    private val preferenceStore: PreferenceStore by inject()

    override fun onReceive(context: Context, intent: Intent?) {
        val event = intent?.extras?.get(Intent.EXTRA_KEY_EVENT) as KeyEvent?

        connectionManager.callback = object : ConnectionCallback {
            override fun onConnected() {
                resumePlayback()
            }
        }

        // A missing intent, missing extras or missing key event gives null here, which never
        // equals the play key code, so the intent goes to super.
        if (event?.keyCode == PlaybackStateCompat.toKeyCode(PlaybackStateCompat.ACTION_PLAY) &&
            playerController.isPlaybackActive()
        ) {
            resumePlayback()
        } else {
            super.onReceive(context, intent)
        }
    }

    private fun resumePlayback() {
        // Plays the station index saved in preferences.
        playerController.play(preferenceStore.getStationIndex(), false)
    }

    companion object {
        private const val defaultIndex = 0
    }
}
