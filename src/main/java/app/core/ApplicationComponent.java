package app.core;

import androidauto.AndroidAutoState;
import androidauto.AppDependencies;
import androidauto.PhoneUiPlaybackSync;
import app.jalrevik.PlayerState;
import app.nowplaying.ServiceDependencies;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.internal.GeneratedComponent;
import kotlinx.coroutines.flow.MutableStateFlow;
import pl.wp.android.openfm.media.player_bridge.StateDrivenPlayer;
import pl.wp.android.openfm.media.player_bridge.StationRepository;
import prefs.PlaybackSessionStore;

/**
 * The application-wide component. Besides Hilt's entry points it serves the media service's
 * ServiceDependencies and the receivers' AppDependencies from the same bindings.
 */
public abstract class ApplicationComponent implements GeneratedComponent,
        dagger.hilt.components.SingletonComponent,
        HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
        ServiceComponentManager.ServiceComponentBuilderEntryPoint,
        ApplicationInjector, ServiceDependencies, AppDependencies {
    public abstract PlaybackSessionStore playlistStore();

    public abstract PhoneUiPlaybackSync sessionManager();

    public abstract StateDrivenPlayer playerBridge();

    public abstract MutableStateFlow<PlayerState> playbackService();

    public abstract StationRepository playerBridgeDependency();

    public abstract AndroidAutoState bridgeController();

    @Override
    public StateDrivenPlayer customPlayer() {
        return playerBridge();
    }

    @Override
    public MutableStateFlow<PlayerState> playerState() {
        return playbackService();
    }

    @Override
    public StationRepository stationRepository() {
        return playerBridgeDependency();
    }

    @Override
    public AndroidAutoState androidAutoState() {
        return bridgeController();
    }

    @Override
    public PhoneUiPlaybackSync phoneUiPlaybackSyncState() {
        return sessionManager();
    }

    @Override
    public PlaybackSessionStore playbackSessionStore() {
        return playlistStore();
    }

    @Override
    public AndroidAutoState getAutoConnectionManager() {
        return bridgeController();
    }
}
