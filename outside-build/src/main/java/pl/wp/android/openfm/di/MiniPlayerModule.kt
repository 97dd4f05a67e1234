/*
 * Registers Koin factory definitions for the mini player: three use cases built from injected
 * dependencies, and a view model that receives them plus an analytics dependency. Factory scope
 * means each resolution builds new objects, so every view model gets its own use case instances.
 */
package pl.wp.android.openfm.di

import app.core.base.common.domain.player.playback.MiniPlayerPlaybackUseCase
import app.core.base.common.domain.player.state.MiniPlayerControlsUseCase
import app.core.base.common.domain.player.state.MiniPlayerStateUseCase
import org.koin.dsl.module
import pl.wp.android.openfm.ui.miniplayer.MiniPlayerState
import pl.wp.android.openfm.ui.miniplayer.MiniPlayerViewModel

val miniPlayerModule =
    module {
        factory { MiniPlayerStateUseCase(dataSource = get()) }
        factory { MiniPlayerControlsUseCase(dataSource = get()) }
        // Factory scope gives each caller a fresh use case instance.
        factory { MiniPlayerPlaybackUseCase(playerService = get()) }
        // The initial state is supplied as a definition parameter by the caller.
        factory { (state: MiniPlayerState) ->
            MiniPlayerViewModel(
                initialState = state,
                stateUseCase = get(),
                controlsUseCase = get(),
                playbackUseCase = get(),
                miniPlayerAnalytics = get(),
            )
        }
    }
