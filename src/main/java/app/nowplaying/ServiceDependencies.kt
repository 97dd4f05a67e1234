/*
 * Lets the media service take its collaborators from the application graph instead of building
 * them. The player state comes back as a MutableStateFlow, so any holder can write the state that
 * other holders observe.
 */
package app.nowplaying

import androidauto.AndroidAutoState
import androidauto.PhoneUiPlaybackSync
import app.jalrevik.PlayerState
import kotlinx.coroutines.flow.MutableStateFlow
import pl.wp.android.openfm.media.player_bridge.StateDrivenPlayer
import pl.wp.android.openfm.media.player_bridge.StationRepository
import prefs.PlaybackSessionStore

/** Application-graph entry point for the media service. Each customPlayer() call builds a new player. */
interface ServiceDependencies {
    fun customPlayer(): StateDrivenPlayer

    fun playerState(): MutableStateFlow<PlayerState>

    fun stationRepository(): StationRepository

    fun androidAutoState(): AndroidAutoState

    fun phoneUiPlaybackSyncState(): PhoneUiPlaybackSync

    fun playbackSessionStore(): PlaybackSessionStore
}
